/*
 * Shows and stores per-project settings for a classpath check as persistent project properties
 * under one fixed qualifier. createContents builds the sections in order, and each section reads
 * its saved value through getPersistentValue. It then checks the tree items named by the stored
 * exclusions and enables or disables the options to match the activation checkbox. performOk
 * writes every control back, adds or removes the project nature, saves the exclusion list as a
 * count plus numbered entries, then clears markers and requests a full build. The public static
 * getters read the same properties without the page and fall back to the defaults when a property
 * is absent.
 */
package org.solvanex.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.solvanex.SolvaNexPlugin;
import org.solvanex.Messages;
import org.solvanex.builder.ClasspathBuilder;
import org.solvanex.builder.ProjectLibrariesExtractor;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Project property page for the classpath checker. The settings are stored as
 * persistent properties of the project.
 */
public class ProjectPropertyPage extends PropertyPage {

    /**
     * Namespace for every persistent property read or written here; each property key is paired
     * with it in a QualifiedName.
     */
    private static final String QUALIFIER = "org.solvanex"; //$NON-NLS-1$

    private static final String IS_ACTIVATED_PROPERTY = "isActivated"; //$NON-NLS-1$

    private static final String IS_ACTIVATED_DEFAULT = "false"; //$NON-NLS-1$

    private static final String IS_IGNORE_WARNING_PROPERTY = "isIgnoreWarning"; //$NON-NLS-1$

    private static final String IS_IGNORE_WARNING_DEFAULT = "false"; //$NON-NLS-1$

    private static final String MAX_ERROR_NUMBER_PROPERTY = "maxErrorNumber"; //$NON-NLS-1$

    private static final int MAX_ERROR_NUMBER_DEFAULT = 50;

    private static final String IS_CHECK_FOR_DUPLICATE_CLASSES_PROPERTY = "isCheckForDuplicateClasses"; //$NON-NLS-1$

    private static final String IS_CHECK_FOR_DUPLICATE_CLASSES_DEFAULT = "true"; //$NON-NLS-1$

    private static final String IS_CHECK_FOR_MISSING_CLASSES_PROPERTY = "isCheckForMissingClasses"; //$NON-NLS-1$

    private static final String IS_CHECK_FOR_MISSING_CLASSES_DEFAULT = "true"; //$NON-NLS-1$

    /**
     * Holds the count N of exclusions stored one per property under the keys jarExclusionPattern0
     * to jarExclusionPattern(N-1).
     */
    private static final String JAR_EXCLUSION_PATTERN_NUMBER_PROPERTY = "jarExclusionPatternNumber"; //$NON-NLS-1$

    private static final String JAR_EXCLUSION_PATTERN_NUMBER_DEFAULT = "0"; //$NON-NLS-1$

    /**
     * Holds a pipe-separated exclusion list, and also serves as the prefix of the numbered
     * exclusion keys.
     */
    private static final String JAR_EXCLUSION_PATTERN_PROPERTY = "jarExclusionPattern"; //$NON-NLS-1$

    private static final String JAR_EXCLUSION_PATTERN_DEFAULT = ""; //$NON-NLS-1$

    /**
     * Boolean settings are stored as these exact strings, and readers compare against TRUE, so any
     * other stored text reads as false.
     */
    private static final String TRUE = "true"; //$NON-NLS-1$

    private static final String FALSE = "false"; //$NON-NLS-1$

    private Button isActivatedButton;

    private Button isIgnoreWarningButton;

    private Button checkForDuplicateClassesButton;

    private Button checkForMissingClassesButton;

    private Text maxErrorNumberText;

    /**
     * Check tree with library containers at the top level and their libraries as children; a
     * library with no container is a top-level item without children.
     */
    private Tree excludeLibsTree;

    private Label maxErrorNumberLabel;

    private Label classExclusionPatternlabel;

    private Button editButton;

    /**
     * Two checkboxes in one column; both start checked when the project has never saved a value.
     */
    private void addCheckSelectionSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);

        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        composite.setLayoutData(data);

        checkForDuplicateClassesButton = new Button(composite, SWT.CHECK);
        checkForDuplicateClassesButton.setText(Messages.ProjectPropertyPage_CheckForDuplicateClasses);
        String value = getPersistentValue(IS_CHECK_FOR_DUPLICATE_CLASSES_PROPERTY,
                IS_CHECK_FOR_DUPLICATE_CLASSES_DEFAULT);
        checkForDuplicateClassesButton.setSelection(value.equals(TRUE));

        checkForMissingClassesButton = new Button(composite, SWT.CHECK);
        checkForMissingClassesButton.setText(Messages.ProjectPropertyPage_CheckForMissingClasses);
        value = getPersistentValue(IS_CHECK_FOR_MISSING_CLASSES_PROPERTY, IS_CHECK_FOR_MISSING_CLASSES_DEFAULT);
        checkForMissingClassesButton.setSelection(value.equals(TRUE));
    }

    private void addIgnoreWarningSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);

        GridLayout layout = new GridLayout(2, false);
        composite.setLayout(layout);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        composite.setLayoutData(data);

        isIgnoreWarningButton = new Button(composite, SWT.CHECK);
        isIgnoreWarningButton.setText(Messages.ProjectPropertyPage_IgnoreWarningSolvaNexButton);

        // Empty filler for the second grid cell, so that the max-error label and text field start
        // on the next row.
        Label fillLabel = new Label(composite, SWT.LEFT);
        fillLabel.setText(""); //$NON-NLS-1$

        String value = getPersistentValue(IS_IGNORE_WARNING_PROPERTY, IS_IGNORE_WARNING_DEFAULT);
        isIgnoreWarningButton.setSelection(value.equals(TRUE));

        maxErrorNumberLabel = new Label(composite, SWT.LEFT);
        maxErrorNumberLabel.setText(Messages.ProjectPropertyPage_MaxNumberErrorSolvaNexText);

        int flags = SWT.SINGLE | SWT.BORDER;
        maxErrorNumberText = new Text(composite, flags);
        // The number is kept as text, so the default 50 is turned into the string "50" both for
        // display and for comparison.
        value = getPersistentValue(MAX_ERROR_NUMBER_PROPERTY, "" + MAX_ERROR_NUMBER_DEFAULT); //$NON-NLS-1$
        maxErrorNumberText.setEditable(true);
        // At most five characters can be typed, for example 99999; the text is only parsed when
        // performOk runs.
        maxErrorNumberText.setTextLimit(5);
        maxErrorNumberText.setText(value);
    }

    private void addActivationSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        composite.setLayoutData(data);

        isActivatedButton = new Button(composite, SWT.CHECK);
        isActivatedButton.setText(Messages.ProjectPropertyPage_ActivateSolvaNexButton);
        // Every toggle of the activation box re-evaluates the enabled state of all the other
        // options.
        isActivatedButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                enableOptionsIfNeeded();
            }

            public void widgetSelected(SelectionEvent e) {
                enableOptionsIfNeeded();
            }
        });

        // setSelection does not fire a selection event in SWT, so the initial enabled state is
        // applied by createContents calling enableOptionsIfNeeded.
        String value = getPersistentValue(IS_ACTIVATED_PROPERTY, IS_ACTIVATED_DEFAULT);
        isActivatedButton.setSelection(value.equals(TRUE));
    }

    /**
     * Reads every widget field, so it can only run after all sections exist; the activation
     * checkbox itself always stays enabled.
     */
    private void enableOptionsIfNeeded() {
        boolean enable = isActivatedButton.getSelection();

        excludeLibsTree.setEnabled(enable);
        maxErrorNumberText.setEnabled(enable);
        isIgnoreWarningButton.setEnabled(enable);

        checkForDuplicateClassesButton.setEnabled(enable);
        checkForMissingClassesButton.setEnabled(enable);

        maxErrorNumberLabel.setEnabled(enable);
        classExclusionPatternlabel.setEnabled(enable);
        editButton.setEnabled(enable);
    }

    /**
     * Unchecks every item, then checks each stored entry; an entry that matches no tree item is
     * passed over without effect.
     */
    private void loadPersistentExclusionPattern() {
        clearCheckedTreeItems();

        IProject project = getElement().getAdapter(IProject.class);
        List list = getPersistentExclusionPattern(project);

        for (Iterator iter = list.iterator(); iter.hasNext();) {
            String value = (String) iter.next();
            selectExcludedJarFile(value);
        }
    }

    /**
     * Returns the excluded libraries, with each excluded library container
     * replaced by the libraries it contains.
     */
    public static List getPersistentExclusionPatternExpanded(IProject project) {
        // For example, stored exclusions [C, x.jar] with the container C mapped to [a.jar, b.jar]
        // give [a.jar, b.jar, x.jar]; a name that is not a container key is kept as it is.
        List result = new LinkedList();

        List list = getPersistentExclusionPattern(project);
        HashMap allProjectLibs = ProjectLibrariesExtractor.getAllLibrariesFor(project.getName());

        for (Iterator iter = list.iterator(); iter.hasNext();) {
            String excludedLib = (String) iter.next();
            List subLibs = (List) allProjectLibs.get(excludedLib);
            if (subLibs == null) {
                result.add(excludedLib);
            } else {
                result.addAll(subLibs);
            }
        }

        return result;
    }

    /**
     * Merges two stored forms in order: the pipe-separated value first, then the numbered entries
     * up to the stored count.
     */
    public static List getPersistentExclusionPattern(IProject project) {
        List list = new LinkedList();
        String value = getPersistentValue(project, JAR_EXCLUSION_PATTERN_PROPERTY, JAR_EXCLUSION_PATTERN_DEFAULT);
        // split takes a regular expression, so the pipe is escaped; empty pieces are dropped, so
        // "a.jar||b.jar" yields a.jar and b.jar, and the empty default yields nothing.
        String[] values = value.split("\\|"); //$NON-NLS-1$
        for (int i = 0; i < values.length; i++) {
            String newExcludePattern = values[i];
            if (!newExcludePattern.equals("")) { //$NON-NLS-1$
                list.add(newExcludePattern);
            }
        }

        {
            String numberStr = getPersistentValue(project, JAR_EXCLUSION_PATTERN_NUMBER_PROPERTY,
                    JAR_EXCLUSION_PATTERN_NUMBER_DEFAULT);
            try {
                // When the count is not a number, the error is logged and the entries already read
                // from the pipe value are still returned.
                int number = Integer.parseInt(numberStr.trim());
                for (int i = 0; i < number; i++) {
                    String valueStr = getPersistentValue(project, JAR_EXCLUSION_PATTERN_PROPERTY + i,
                            JAR_EXCLUSION_PATTERN_DEFAULT);
                    // Numbered entries are added without the empty check; an absent key yields the
                    // empty default.
                    list.add(valueStr);
                }
            } catch (NumberFormatException e) {
                SolvaNexPlugin.error(e);
            }
        }

        return list;
    }
    
    /**
     * A checked top-level item is stored by its own name only, without its children; an unchecked
     * container adds only its checked children. For example, C checked gives "C", while C
     * unchecked with b.jar checked gives "b.jar".
     */
    private void savePersistentExclusionPattern() {
        TreeItem[] items = excludeLibsTree.getItems();
        List values = new LinkedList();
        for (int i = 0; i < items.length; i++) {
            if (!items[i].getChecked()) {
                TreeItem subitems[] = items[i].getItems();
                for (int j = 0; j < subitems.length; j++) {
                    if (subitems[j].getChecked()) {
                        values.add(subitems[j].getText());
                    }
                }
            } else {
                values.add(items[i].getText());
            }
        }

        // A null value removes the pipe-separated property, so the next read takes only the
        // numbered entries.
        setPersistentValue(JAR_EXCLUSION_PATTERN_PROPERTY, null);
        // The count bounds the reader, so numbered keys left from an earlier, longer save are
        // ignored.
        setPersistentValue(JAR_EXCLUSION_PATTERN_NUMBER_PROPERTY, "" + values.size()); //$NON-NLS-1$ 
        for (int i = 0; i < values.size(); i++) {
            setPersistentValue(JAR_EXCLUSION_PATTERN_PROPERTY + i, (String) values.get(i));
        }
    }

    private void addSeparator(Composite parent) {
        Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gridData.grabExcessHorizontalSpace = true;
        separator.setLayoutData(gridData);
    }

    private void addExcludeSection(Composite parent) {
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
        GridData treeData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;

        treeData.grabExcessHorizontalSpace = true;
        treeData.grabExcessVerticalSpace = true;

        Composite composite = new Composite(parent, SWT.TOP);
        GridLayout layout = new GridLayout(1, true);
        composite.setLayout(layout);
        composite.setLayoutData(data);

        classExclusionPatternlabel = new Label(composite, SWT.TOP);
        classExclusionPatternlabel.setText(Messages.ProjectPropertyPage_ClassExclusionPatternLabel);

        {
            excludeLibsTree = new Tree(composite, SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

            // Reserves room for twelve rows; computeTrim adds the border and scrollbar space to
            // that client height.
            int listHeight = excludeLibsTree.getItemHeight() * 12;
            Rectangle trim = excludeLibsTree.computeTrim(0, 0, 0, listHeight);
            treeData.heightHint = trim.height;
            excludeLibsTree.setLayoutData(treeData);
            // The tree is filled here, so its items already exist when createContents later checks
            // the stored exclusions.
            loadExcludeLibsTree(getElement().getAdapter(IProject.class));
        }

        editButton = new Button(composite, SWT.PUSH);
        editButton.setText(Messages.ProjectPropertyPage_EditButton);
        editButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                editExcludedLibraries();
            }
        });
    }

    /**
     * Opens the libraries dialog with the checked libraries selected; OK checks exactly the
     * returned libraries, Cancel changes nothing.
     */
    private void editExcludedLibraries() {
        // Gathers checked names from both levels, so a checked container and each of its checked
        // children are all passed as preselected.
        List checked = new LinkedList();
        TreeItem[] items = excludeLibsTree.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getChecked()) {
                checked.add(items[i].getText());
            }
            TreeItem subitems[] = items[i].getItems();
            for (int j = 0; j < subitems.length; j++) {
                if (subitems[j].getChecked()) {
                    checked.add(subitems[j].getText());
                }
            }
        }
        String[] selected = LibrariesSelectionDialog.getLibrariesSelectionDialog(getShell(),
                getElement().getAdapter(IProject.class), (String[]) checked.toArray(new String[0]));
        // A null result means the dialog was cancelled and the current checks stay. Otherwise
        // every check is cleared and only the returned names are checked.
        if (selected != null) {
            clearCheckedTreeItems();
            for (int i = 0; i < selected.length; i++) {
                selectExcludedJarFile(selected[i]);
            }
        }
    }

    /**
     * Fills the tree with the project libraries; libraries without a container
     * are added at the top level.
     */
    private void loadExcludeLibsTree(IProject project) {
        TreeItem root;
        // Keys are container names, and the empty key holds the libraries without a container;
        // items follow the HashMap iteration order, not sorted order.
        HashMap allLibs = ProjectLibrariesExtractor.getAllLibrariesFor(project.getName());

        for (Iterator iter = allLibs.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            root = null;
            if (!key.equals("")) { //$NON-NLS-1$
                root = new TreeItem(excludeLibsTree, SWT.NONE);
                root.setText(key);
            }
            for (Iterator iter2 = ((List) allLibs.get(key)).iterator(); iter2.hasNext();) {
                String path = (String) iter2.next();
                TreeItem leaf;

                if (key.equals("")) { //$NON-NLS-1$
                    leaf = new TreeItem(excludeLibsTree, SWT.NONE);
                } else {
                    leaf = new TreeItem(root, SWT.NONE);
                }
                leaf.setText(path);
            }
        }

        // A check event sets every child to the parent's new state, and unchecking a child
        // unchecks its parent. This keeps a checked parent meaning that all its children are
        // checked, which savePersistentExclusionPattern relies on when it stores only the parent.
        // Checking the last unchecked child does not re-check the parent.
        excludeLibsTree.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                boolean isCheckEvent = event.detail == SWT.CHECK;
                if (isCheckEvent) {
                    TreeItem item = (TreeItem) event.item;
                    boolean checked = item.getChecked();

                    TreeItem[] items = item.getItems();
                    for (int i = 0; i < items.length; i++) {
                        items[i].setChecked(checked);
                    }
                    if (item.getParentItem() != null && !checked) {
                        item.getParentItem().setChecked(false);
                    }
                }
            }
        });
    }
    
    /**
     * Shortcut that reads the setting for the project this page was opened on.
     */
    private String getPersistentValue(String property, String defaultValue) {
        return getPersistentValue(getElement().getAdapter(IProject.class), property, defaultValue);
    }

    /**
     * A CoreException is logged and not rethrown, so callers cannot tell whether the write took
     * effect.
     */
    public static void setPersistentValue(IProject project, String property, String value) {
        try {
            project.setPersistentProperty(new QualifiedName(QUALIFIER, property), value);
        } catch (CoreException e) {
            SolvaNexPlugin.error(e);
        }
    }

    /**
     * The default is returned when the property is absent, and also on a CoreException, because
     * the exception arrives before value is reassigned.
     */
    public static String getPersistentValue(IProject project, String property, String defaultValue) {
        String value = defaultValue;
        try {
            value = project.getPersistentProperty(new QualifiedName(QUALIFIER, property));
            if (value == null) {
                value = defaultValue;
            }
        } catch (CoreException e) {
            SolvaNexPlugin.error(e);
        }
        return value;
    }

    /**
     * Only the exact stored string "true" counts as active; the default is inactive.
     */
    public static boolean isSolvaNexActive(IProject project) {
        return getPersistentValue(project, IS_ACTIVATED_PROPERTY, IS_ACTIVATED_DEFAULT).equals(TRUE);
    }

    public static boolean isIgnoreWarningActive(IProject project) {
        return getPersistentValue(project, IS_IGNORE_WARNING_PROPERTY,
                IS_IGNORE_WARNING_DEFAULT).equals(TRUE);
    }

    /**
     * The stored text is trimmed before parsing, so " 20 " gives 20; text that is not a number,
     * such as "abc", is logged and yields 50.
     */
    public static int getMaxErrorNumber(IProject project) {
        String value = getPersistentValue(project, MAX_ERROR_NUMBER_PROPERTY, "" + MAX_ERROR_NUMBER_DEFAULT); //$NON-NLS-1$
        int maxErrorNumber;
        try {
            maxErrorNumber = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            SolvaNexPlugin.error(e);
            maxErrorNumber = MAX_ERROR_NUMBER_DEFAULT;
        }
        return maxErrorNumber;
    }

    /**
     * The order matters: the sections assign the widget fields, loadPersistentExclusionPattern
     * needs the tree, and enableOptionsIfNeeded needs every widget.
     */
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);

        GridLayout layout = new GridLayout();
        composite.setLayout(layout);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;

        composite.setLayoutData(data);

        addActivationSection(composite);
        addSeparator(composite);
        addIgnoreWarningSection(composite);
        addSeparator(composite);
        addCheckSelectionSection(composite);
        addSeparator(composite);
        addExcludeSection(composite);
        addSeparator(composite);

        loadPersistentExclusionPattern();
        enableOptionsIfNeeded();

        return composite;
    }

    /**
     * Resets only the widgets and stores nothing; the project properties change only when
     * performOk runs.
     */
    protected void performDefaults() {
        isActivatedButton.setSelection(IS_ACTIVATED_DEFAULT.equals(TRUE));
        isIgnoreWarningButton.setSelection(IS_IGNORE_WARNING_DEFAULT.equals(TRUE));

        checkForDuplicateClassesButton.setSelection(IS_CHECK_FOR_DUPLICATE_CLASSES_DEFAULT.equals(TRUE));
        checkForMissingClassesButton.setSelection(IS_CHECK_FOR_MISSING_CLASSES_DEFAULT.equals(TRUE));

        maxErrorNumberText.setText("" + MAX_ERROR_NUMBER_DEFAULT); //$NON-NLS-1$
        clearCheckedTreeItems();
    }

    /**
     * uncheck all items
     */
    private void clearCheckedTreeItems() {
        TreeItem[] items = excludeLibsTree.getItems();
        for (int i = 0; i < items.length; i++) {
            items[i].setChecked(false);
            TreeItem subitems[] = items[i].getItems();
            for (int j = 0; j < subitems.length; j++) {
                subitems[j].setChecked(false);
            }
        }
    }

    public boolean performOk() {
        String valueStr;

        boolean isActivated = isActivatedButton.getSelection();
        valueStr = isActivated ? TRUE : FALSE;
        setPersistentValue(IS_ACTIVATED_PROPERTY, valueStr);

        boolean selected = isIgnoreWarningButton.getSelection();
        valueStr = selected ? TRUE : FALSE;
        setPersistentValue(IS_IGNORE_WARNING_PROPERTY, valueStr);

        selected = checkForDuplicateClassesButton.getSelection();
        valueStr = selected ? TRUE : FALSE;
        setPersistentValue(IS_CHECK_FOR_DUPLICATE_CLASSES_PROPERTY, valueStr);

        selected = checkForMissingClassesButton.getSelection();
        valueStr = selected ? TRUE : FALSE;
        setPersistentValue(IS_CHECK_FOR_MISSING_CLASSES_PROPERTY, valueStr);

        // Text that does not parse is replaced by "50" before it is stored; valid text is stored
        // as typed, spaces included.
        valueStr = maxErrorNumberText.getText();
        try {
            Integer.parseInt(valueStr.trim());
        } catch (NumberFormatException e) {
            valueStr = "" + MAX_ERROR_NUMBER_DEFAULT; //$NON-NLS-1$
        }
        setPersistentValue(MAX_ERROR_NUMBER_PROPERTY, valueStr);

        // add or remove class path nature
        IProject project = getElement().getAdapter(IProject.class);
        // The nature follows the activation state, and it is added or removed on every OK.
        setSolvaNexNature(project, isActivated);

        savePersistentExclusionPattern();

        // fullRefresh
        ClasspathBuilder.cleanAllMarkers(project);
        // Old markers are cleared and a full build is flagged, so the next build checks again with
        // the new settings; returning true lets the dialog close.
        ClasspathBuilder.setFullBuildRequired(project);

        return true;
    }

    /**
     * Same as the static setter, but for the page's own project; failures are logged and not
     * thrown.
     */
    private void setPersistentValue(String property, String valueStr) {
        try {
            getElement().getAdapter(IProject.class).setPersistentProperty(new QualifiedName(QUALIFIER,
                    property), valueStr);
        } catch (CoreException e) {
            SolvaNexPlugin.error(e);
        }
    }

    /**
     * Removal finds the first matching nature and copies the entries around it. For example, [A,
     * N, B] with N at i=1 copies [A], then [B], giving [A, B]. If the nature is absent, the
     * description is not written. Adding appends the nature at the end.
     */
    private static void setSolvaNexNature(IProject project, boolean add) {
        try {
            IProjectDescription description = project.getDescription();
            String[] natures = description.getNatureIds();
            if (!add) {
                // remove nature
                for (int i = 0; i < natures.length; ++i) {
                    if ("org.solvanex.classpathNature".equals(natures[i])) { //$NON-NLS-1$
                        String[] newNatures = new String[natures.length - 1];
                        System.arraycopy(natures, 0, newNatures, 0, i);
                        System.arraycopy(natures, i + 1, newNatures, i, natures.length - i - 1);
                        description.setNatureIds(newNatures);
                        // The description is written back with no progress monitor, and the method
                        // returns at once, so only the first match is removed.
                        project.setDescription(description, null);
                        return;
                    }
                }
            } else {
                // add nature
                String[] newNatures = new String[natures.length + 1];
                System.arraycopy(natures, 0, newNatures, 0, natures.length);
                newNatures[natures.length] = "org.solvanex.classpathNature"; //$NON-NLS-1$
                description.setNatureIds(newNatures);
                project.setDescription(description, null);
            }
        } catch (CoreException e) {
            SolvaNexPlugin.error(e);
        }
    }

    /**
     * Checks the tree item matching the given library; a checked container
     * also checks all its children.
     */
    private void selectExcludedJarFile(String jar) {
        TreeItem[] items = excludeLibsTree.getItems();
        for (int i = 0; i < items.length; i++) {
            boolean parentItemIsChecked = false;
            boolean exit = false;
            if (items[i].getText().equals(jar)) {
                items[i].setChecked(true);
                parentItemIsChecked = true;
                exit = true;
            }

            TreeItem subitems[] = items[i].getItems();
            for (int j = 0; j < subitems.length; j++) {
                if (parentItemIsChecked) {
                    subitems[j].setChecked(true);
                } else if (subitems[j].getText().equals(jar)) {
                    subitems[j].setChecked(true);
                    return;
                }
            }

            if (exit) {
                return;
            }
        }
    }

    /**
     * Reads as active unless "false" or some other text was stored, because the default is "true".
     */
    public static boolean isCheckForDuplicateClassesActive(IProject project) {
        return getPersistentValue(project, IS_CHECK_FOR_DUPLICATE_CLASSES_PROPERTY,
                IS_CHECK_FOR_DUPLICATE_CLASSES_DEFAULT).equals(TRUE);
    }

    /**
     * Like the duplicate-class check, this is on by default and off only when a stored value other
     * than "true" is present.
     */
    public static boolean isCheckForMissingClassesActive(IProject project) {
        return getPersistentValue(project, IS_CHECK_FOR_MISSING_CLASSES_PROPERTY,
                IS_CHECK_FOR_MISSING_CLASSES_DEFAULT).equals(TRUE);
    }
}
