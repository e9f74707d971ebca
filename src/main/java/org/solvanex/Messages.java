/*
 * Holds the plugin's localized strings for builder progress and error messages, the details view,
 * dialogs, markers and the project property page. They live in public static fields that Eclipse's
 * NLS support fills from a properties bundle when the class is first loaded. The static
 * initializer does the loading by pairing each field with the bundle key of the same name. Callers
 * only read the fields and never create an instance.
 */
package org.solvanex;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * This is a base name, not a file path. NLS resolves it to org/solvanex/messages.properties
     * plus any locale variants.
     */
    private static final String BUNDLE_NAME = "org.solvanex.messages"; //$NON-NLS-1$

    /**
     * Each field name must match its key in the properties file exactly. Renaming a field without
     * renaming the key leaves that field without its message.
     */
    public static String ClasspathBuilder_SolvaNexFor;

    public static String ClasspathBuilder_LastJarSeparator;

    public static String SolvaNexDuplicateClasses_MonitorSearchDuplicateClasses;

    public static String SolvaNexMissingClasses_ErrorFromJarFile;

    public static String SolvaNexMissingClasses_ErrorRequiredSomeClassesNotInCP;

    public static String SolvaNexMissingClasses_MonitorSearchMissing;

    public static String SolvaNexPlugin_ErrorTitle;

    public static String DetailsView_ConflictClassesTitle;

    public static String DetailsView_DuplicatedClassesTitle;

    public static String DetailsView_ImpactedJarsTitle;

    public static String DetailsView_UnderlineConflictClassesTitle;

    public static String DetailsView_UnderlineDuplicatedClassesTitle;

    public static String DetailsView_UnderlineImpactedJarsTitle;

    public static String LibrariesSelectionDialog_ExcludeLibTitle;

    public static String LibrariesSelectionDialog_SelectLibToExclude;

    public static String Marker_JarConflictsBetween;

    public static String Marker_RedundantClassesInJar;

    public static String ProjectPropertyPage_ActivateSolvaNexButton;

    public static String ProjectPropertyPage_CheckForDuplicateClasses;

    public static String ProjectPropertyPage_CheckForMissingClasses;

    public static String ProjectPropertyPage_IgnoreWarningSolvaNexButton;

    public static String ProjectPropertyPage_MaxNumberErrorSolvaNexText;

    public static String ProjectPropertyPage_ClassExclusionPatternLabel;

    public static String ProjectPropertyPage_EditButton;

    public static String SolvaNexMissingDetailsData_In;

    public static String SolvaNexMissingDetailsData_DetailsFor;

    public static String SolvaNexMissingDetailsData_MissingClasses;


    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor blocks instantiation, because the class only carries static fields.
     */
    private Messages() {
    }
}
