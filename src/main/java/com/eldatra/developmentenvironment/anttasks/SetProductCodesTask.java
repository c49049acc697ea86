package com.eldatra.developmentenvironment.anttasks;

import com.eldatra.bootstrap.components.Component;
import com.eldatra.bootstrap.components.ComponentTypeEnum;
import com.eldatra.bootstrap.components.ProductCode;
import com.eldatra.bootstrap.components.VersionedComponent;
import com.eldatra.bootstrap.components.Workspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Lists product codes for the specified versioned components or the product components in the current bill of materials.
 * 
 */
public class SetProductCodesTask extends Task
{

	private String m_workspaceHome;
	private List<String> m_componentNames;
	/**
	 * Ignored when no components are given, because execute then forces product-only mode.
	 */
	private boolean m_excludeNonProductComponents;
	private String m_productCodesProperty;
	private String m_productCodeVersionsProperty;
	/**
	 * If unset, this is null, and StringUtils.join then joins with no separator at all.
	 */
	private String m_separator;
	private boolean m_log;


	/**
	 * Constructor.
	 * 
	 */
	public SetProductCodesTask()
	{
		super();
		return;
	}


	/**
	 * Sets the current workspace home directory.
	 * 
	 * @param workspaceHome  the home directory of the current workspace
	 * 
	 */
	public void setWorkspaceHome(String workspaceHome)
	{
		m_workspaceHome = workspaceHome;
		return;
	}


	/**
	 * Sets the components for which we want to list product codes.
	 * 
	 * @param componentNames  the component names separated by semicolons; if no components are set, the product components in the current bill of materials are used
	 * 
	 */
	public void setComponents(String componentNames)
	{
		// Unlike the other tasks, an empty result is accepted here. For example, ";" gives an
		// empty list, and execute then falls back to the bill-of-materials components.
		String[] componentNameArray = componentNames.split(";");
		m_componentNames = Arrays.asList(componentNameArray);
		return;
	}


	/**
	 * Sets the "exclude non product components" flag.
	 * 
	 * @param excludeNonProductComponents  true if only the product components should be included in the product code list, or false if all specified components can be included in the list
	 * 
	 */
	public void setExcludeNonProductComponents(boolean excludeNonProductComponents)
	{
		m_excludeNonProductComponents = excludeNonProductComponents;
		return;
	}


	/**
	 * Sets the product codes property.
	 * 
	 * @param productCodesProperty  the Ant property name into which this task places the sorted list of product codes
	 * 
	 */
	public void setProductCodesProperty(String productCodesProperty)
	{
		m_productCodesProperty = productCodesProperty;
		return;
	}


	/**
	 * Sets the product codes with versions property.
	 * 
	 * @param productCodeVersionsProperty  the Ant property name into which this task places the sorted list of product codes concatenated with their versions
	 * 
	 */
	public void setProductCodeVersionsProperty(String productCodeVersionsProperty)
	{
		m_productCodeVersionsProperty = productCodeVersionsProperty;
		return;
	}


	/**
	 * Sets the separator string.
	 * 
	 * @param separator  the separator
	 * 
	 */
	public void setSeparator(String separator)
	{
		m_separator = separator;
		return;
	}


	/**
	 * Sets the log flag.
	 * 
	 * @param log  true if product code information should be displayed on the console, or false otherwise
	 * 
	 */
	public void setLog(boolean log)
	{
		m_log = log;
		return;
	}


	/**
	 * Gets a list of versioned components given a list of component names.
	 * 
	 * @param workspace  the current workspace
	 * @param componentNames  the list of component names
	 * @param includeProductComponentsOnly  true if we only want versioned components of product components, or false if we want the versioned components for all specified component names
	 * 
	 * @return the list of versioned components
	 * 
	 */
	private List<VersionedComponent> getVersionedComponents(Workspace workspace, Collection<String> componentNames, boolean includeProductComponentsOnly)
	{
		List<VersionedComponent> versionedComponents = new ArrayList<VersionedComponent>();
		for (String componentName : componentNames)
		{
			Component component = workspace.getComponent(componentName);
			if (includeProductComponentsOnly)
			{
				// The type is checked before any version lookup, so non-product components are
				// never resolved in product-only mode.
				if (component.getComponentType() == ComponentTypeEnum.product)
				{
					VersionedComponent versionedComponent = workspace.getOnlySingleExistingVersionedComponent(componentName);
					versionedComponents.add(versionedComponent);
				}
			}
			else
			{
				VersionedComponent versionedComponent = workspace.getOnlySingleExistingVersionedComponent(componentName);
				versionedComponents.add(versionedComponent);
			}
		}
		return versionedComponents;
	}


	/**
	 * Returns the product code string for a specified versioned component.
	 * 
	 * @param versionedComponent  the versioned component whose string we want to return
	 * 
	 * @return the string, which will be the the product code string if it exists, or the component name if the product code does not exist
	 * 
	 */
	private String getProductCodeString(VersionedComponent versionedComponent)
	{
		String productCodeString = null;
		ProductCode productCode = versionedComponent.getProductCode();
		// Without a product code, the component name stands in, both for the property values and
		// for the product-code sort order.
		if (productCode == null)
			productCodeString = versionedComponent.getComponentName();
		else
			productCodeString = productCode.getProductCodeString();
		return productCodeString;
	}


	/**
	 * Executes this task.
	 * 
	 * @throws BuildException  if an error occurs
	 * 
	 */
	@Override
	public void execute()
		throws BuildException
	{

		Project project = getProject();

		// get the current workspace
		Workspace workspace = Workspace.getWorkspace(m_workspaceHome);

		// set flag to include or exclude non-product components
		boolean includeProductComponentsOnly = m_excludeNonProductComponents;

		// assume we are getting the component names list from the specified argument
		Collection<String> componentNames = m_componentNames;

		// if there are no component names specified ...
		if (componentNames == null || componentNames.isEmpty())
		{
			// set the component names to the component names in the current bill of materials file
			componentNames = workspace.getDevelopmentExistingVersionedComponentNames();
			// include product components only
			includeProductComponentsOnly = true;
		}

		// get the list of versioned components for the component names
		List<VersionedComponent> versionedComponents = getVersionedComponents(workspace, componentNames, includeProductComponentsOnly);

		// if the caller wants us to set a property ...
		if (m_productCodesProperty != null || m_productCodeVersionsProperty != null)
		{

			// The two lists are filled in the same order but sorted separately, so matching
			// indexes need not refer to the same component after sorting.
			List<String> productCodeStrings = new ArrayList<String>();
			List<String> productCodeVersionStrings = new ArrayList<String>();

			// get the product code strings for each product component
			for (VersionedComponent versionedComponent : versionedComponents)
			{
				// get product code from product component
				String productCodeString = getProductCodeString(versionedComponent);
				productCodeStrings.add(productCodeString);
				// The version is appended with no separator. For example, code "ABC" and version
				// "1.2" give "ABC1.2", and the whole string is what gets sorted.
				productCodeVersionStrings.add(productCodeString + versionedComponent.getVersion().getVersionString());
			}

			// Each property is computed only if its name was given. Both use setNewProperty, so
			// existing properties are not overridden.
			if (m_productCodesProperty != null)
			{
				// sort by product code string
				Collections.sort(productCodeStrings);
				// set the product codes output property
				project.setNewProperty(m_productCodesProperty, StringUtils.join(productCodeStrings.iterator(), m_separator));
			}

			if (m_productCodeVersionsProperty != null)
			{
				// sort by product code string
				Collections.sort(productCodeVersionStrings);
				// set the product code with versions output property
				project.setNewProperty(m_productCodeVersionsProperty, StringUtils.join(productCodeVersionStrings.iterator(), m_separator));
			}

		}

		// if the caller wants us to log the results to the console ...
		if (m_log)
		{

			// sort the versioned components by product name
			log("------------------------------------------------");
			log("Product codes sorted by product name:");
			log("------------------------------------------------");
			// Uses VersionedComponent's natural ordering and reorders the shared list in place.
			// The stable sort below therefore keeps this order among equal product codes.
			Collections.sort(versionedComponents);
			// for each product component ...
			for (VersionedComponent versionedComponent : versionedComponents)
				log(versionedComponent.toString() + "  " + versionedComponent.getProductCode());

			// The blank line separates the two listings.
			log("");

			// sort the versioned components by product code
			log("------------------------------------------------");
			log("Product codes sorted by product code:");
			log("------------------------------------------------");
			// Uses the same name fallback as getProductCode String, so components without a
			// product code sort among the codes by their name.
			Comparator<VersionedComponent> productCodeComparator = new Comparator<VersionedComponent>()
			{
				@Override
				public int compare(VersionedComponent o1, VersionedComponent o2)
				{
					String productCodeString1 = getProductCodeString(o1);
					String productCodeString2 = getProductCodeString(o2);
					return productCodeString1.compareTo(productCodeString2);
				}
			};
			Collections.sort(versionedComponents, productCodeComparator);
			// for each product component ...
			for (VersionedComponent versionedComponent : versionedComponents)
				log(versionedComponent.toString() + "  " + versionedComponent.getProductCode());

		}

		return;

	}


}
