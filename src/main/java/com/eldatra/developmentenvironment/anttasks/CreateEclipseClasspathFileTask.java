/*
 * Builds an Eclipse .classpath XML document for each selected non-third-party component of a
 * workspace, then either writes it into the component's development folder or logs it. The setters
 * store the workspace home, a semicolon-separated component list and the write flag before Ant
 * calls execute. If no list is given, execute uses the workspace's development component names. It
 * sorts the components and builds each document in a fixed order: source folders, third-party
 * jars, the JRE container, a project entry plus jars for each fetch dependency, and the output
 * folder.
 */
package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.bootstrap.components.Component;
import com.eldatra.bootstrap.components.ComponentTypeGroupEnum;
import com.eldatra.bootstrap.components.ProcessRequiredForEnum;
import com.eldatra.bootstrap.components.Utils;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateEclipseClasspathFileTask extends Task {
    private String m_workspaceHome;
    private List<String> m_componentNames;
    private boolean m_writeFile;

    public void setWorkspaceHome(String workspaceHome) {
        m_workspaceHome = workspaceHome;
    }

    /**
     * Splitting "a;b" gives the fixed-size list ["a", "b"]. An empty string gives a one-element
     * list holding "", so it does not trigger the fallback to all development components in
     * execute.
     */
    public void setComponents(String componentNames) {
        String[] componentNameArray = componentNames.split(";");
        m_componentNames = Arrays.asList(componentNameArray);
    }

    /**
     * Keeps the order of the given names and drops every component whose type reports itself as
     * third party. Each remaining name is resolved to its single existing versioned component in
     * the workspace.
     */
    private List<VersionedComponent> getVersionedComponents(Workspace workspace, Collection<String> componentNames) {
        List<VersionedComponent> versionedComponents = new ArrayList<>();
        for (String componentName : componentNames) {
            Component component = workspace.getComponent(componentName);
            if (component.getComponentType().isNotThirdParty()) {
                VersionedComponent versionedComponent = workspace.getOnlySingleExistingVersionedComponent(componentName);
                versionedComponents.add(versionedComponent);
            }
        }
        return versionedComponents;
    }

    /** @param writeFile whether to write the .classpath files - by default they are only logged */
    public void setWriteFile(boolean writeFile) {
        m_writeFile = writeFile;
    }

    @Override
    public void execute() throws BuildException {
        Project project = getProject();

        // The workspace is resolved here, at execute time, from the home stored by the setter.
        Workspace workspace = Workspace.getWorkspace(m_workspaceHome);

        Collection<String> componentNames = m_componentNames;
        // m_componentNames is null when the components attribute was never set.
        if (componentNames == null || componentNames.isEmpty()) {
            componentNames = workspace.getDevelopmentExistingVersionedComponentNames();
        }

        List<VersionedComponent> versionedComponents = getVersionedComponents(workspace, componentNames);

        // Sorting uses VersionedComponent's natural ordering, so the order of processing and
        // logging does not depend on the order of the attribute.
        Collections.sort(versionedComponents);

        for (VersionedComponent versionedComponent : versionedComponents) {
            log("Component: " + versionedComponent);
            // The target file is computed for every component but used only when m_writeFile is
            // true.
            File eclipseClasspathFile = new File(versionedComponent.getDevelopmentFolder(), "/.classpath");

            Document xmlDoc = Utils.newXmlDocument();
            Element classPathElement = (Element) xmlDoc.appendChild(xmlDoc.createElement("classpath"));

            Element classPathEntryElement;
            // Three fixed source entries: "src" uses the default output, while "test/src" and
            // "target/generated" name their own output folders.
            classPathEntryElement = (Element) classPathElement.appendChild(xmlDoc.createElement("classpathentry"));
            classPathEntryElement.setAttribute("kind", "src");
            classPathEntryElement.setAttribute("path", "src");

            classPathEntryElement = (Element) classPathElement.appendChild(xmlDoc.createElement("classpathentry"));
            classPathEntryElement.setAttribute("kind", "src");
            classPathEntryElement.setAttribute("path", "test/src");
            classPathEntryElement.setAttribute("output", "test/target/compiled");

            classPathEntryElement = (Element) classPathElement.appendChild(xmlDoc.createElement("classpathentry"));
            classPathEntryElement.setAttribute("kind", "src");
            classPathEntryElement.setAttribute("path", "target/generated");
            classPathEntryElement.setAttribute("output", "target/compiled");

            Set<VersionedComponent> thirdPartyComponents =
                    versionedComponent.getDependentVersionedComponents(false, ProcessRequiredForEnum.ALL, ComponentTypeGroupEnum.thirdpartyonly);

            // The set keeps a jar once even when several third-party components supply it. For
            // example, if A and B both list x.jar, only one lib entry is written.
            Set<File> thirdPartyFileSet = new HashSet<>();
            for (VersionedComponent thirdPartyComponent : thirdPartyComponents) {
                thirdPartyFileSet.addAll(thirdPartyComponent.getSuppliedJarLocations());

                Set<VersionedComponent> thirdPartyComponentsDependentComponents =
                        thirdPartyComponent.getDependentVersionedComponents(true, ProcessRequiredForEnum.ALL, ComponentTypeGroupEnum.thirdpartyonly);
                for (VersionedComponent thirdPartyComponentsDependentComponent : thirdPartyComponentsDependentComponents) {
                    thirdPartyFileSet.addAll(thirdPartyComponentsDependentComponent.getSuppliedJarLocations());
                }
            }

            List<File> thirdPartyFileList = new ArrayList<>(thirdPartyFileSet);

            // HashSet iteration order is unspecified. Sorting by File's pathname comparison gives
            // a repeatable entry order.
            Collections.sort(thirdPartyFileList);
            for (File thirdPartyFile : thirdPartyFileList) {
                classPathEntryElement = (Element) classPathElement.appendChild(xmlDoc.createElement("classpathentry"));
                classPathEntryElement.setAttribute("kind", "lib");
                try {
                    // The canonical path makes the entry absolute. A failure to resolve it is
                    // wrapped so that the Ant build stops.
                    classPathEntryElement.setAttribute("path", thirdPartyFile.getCanonicalPath());
                } catch (IOException e) {
                    throw new BuildException(e);
                }
                classPathEntryElement.setAttribute("exported", "true");
            }

            classPathEntryElement = (Element) classPathElement.appendChild(xmlDoc.createElement("classpathentry"));
            classPathEntryElement.setAttribute("kind", "con");
            classPathEntryElement.setAttribute("path", "org.eclipse.jdt.launching.JRE_CONTAINER");
            classPathEntryElement.setAttribute("exported", "true");

            // Each fetch dependency becomes a "/name" project entry followed by its own jars.
            // These jars are not merged with the third-party set, so the same jar can appear
            // twice.
            Set<VersionedComponent> fetchDependencies =
                    versionedComponent.getDependentVersionedComponents(false, ProcessRequiredForEnum.ALL, ComponentTypeGroupEnum.fetchonly);
            for (VersionedComponent fetchDependency : fetchDependencies) {
                classPathEntryElement = (Element) classPathElement.appendChild(xmlDoc.createElement("classpathentry"));
                classPathEntryElement.setAttribute("kind", "src");
                classPathEntryElement.setAttribute("path", "/" + fetchDependency.getComponentName());
                classPathEntryElement.setAttribute("exported", "true");
                classPathEntryElement.setAttribute("combineaccessrules", "false");

                List<File> suppliedJarFiles = fetchDependency.getSuppliedJarLocations();
                for (File suppliedJarFile : suppliedJarFiles) {
                    classPathEntryElement = (Element) classPathElement.appendChild(xmlDoc.createElement("classpathentry"));
                    classPathEntryElement.setAttribute("kind", "lib");
                    try {
                        classPathEntryElement.setAttribute("path", suppliedJarFile.getCanonicalPath());
                    } catch (IOException e) {
                        throw new BuildException(e);
                    }
                    classPathEntryElement.setAttribute("exported", "true");
                }
            }

            classPathEntryElement = (Element) classPathElement.appendChild(xmlDoc.createElement("classpathentry"));
            classPathEntryElement.setAttribute("kind", "output");
            classPathEntryElement.setAttribute("path", "target/compiled");

            // When writing, the same UTF-8 serialization that is otherwise logged goes to the
            // .classpath file, replacing its content.
            if (m_writeFile) {
                Utils.serializeXmlToFile(xmlDoc, "UTF-8", true, eclipseClasspathFile);
            } else {
                log("----------------------------------------------");
                log(Utils.serializeXml(xmlDoc, "UTF-8", true));
                log("----------------------------------------------");
                log("");
                log("");
            }
        }
    }
}
