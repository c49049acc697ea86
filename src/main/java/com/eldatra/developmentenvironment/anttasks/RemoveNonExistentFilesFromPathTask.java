package com.eldatra.developmentenvironment.anttasks;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Removes files from a classpath if they don't exist.
 * 
 */
public class RemoveNonExistentFilesFromPathTask extends Task
{

	/**
	 * Parts are always split and joined on ";", whatever the platform path separator is.
	 */
	private String m_path;
	/**
	 * The result is set with setNewProperty, so a property that is already defined keeps its old
	 * value.
	 */
	private String m_property;


	/**
	 * Constructor.
	 * 
	 */
	public RemoveNonExistentFilesFromPathTask()
	{
		super();
		return;
	}


	/**
	 * Sets the input path.
	 * 
	 * @param path  the path
	 * 
	 */
	public void setPath(String path)
	{
		m_path = path;
		return;
	}


	/**
	 * Sets the output property.
	 * 
	 * @param property  the output property
	 * 
	 */
	public void setProperty(String property)
	{
		m_property = property;
		return;
	}


	/**
	 * Removes non-existent files from the specified path, outputting that path to the specified Ant property.
	 * 
	 * @throws BuildException  if an error occurs
	 * 
	 */
	@Override
	public void execute()
		throws BuildException
	{

		// create a string buffer into which we place files that exist in the classpath
		StringBuffer newPathStringBuffer = new StringBuffer();

		// get the project
		Project project = this.getProject();

		// parse the path into its individual jar files (or folders?)
		String[] pathParts = m_path.split(";");

		// for each file/folder part ...
		for (String pathPart : pathParts)
		{

			// if file/folder exists ...
			File file = new File(pathPart);
			// A relative part is resolved against the JVM working directory, not the Ant project
			// base directory.
			if (file.exists())
			{

				// add it to the new classpath
				if (newPathStringBuffer.length() > 0)
					newPathStringBuffer.append(";");
				// A separator goes only between kept parts: "a.jar;gone.jar;b.jar" becomes
				// "a.jar;b.jar". If no part exists, the property is set to an empty string.
				newPathStringBuffer.append(pathPart);

			}

		}

		// get the new path as a string
		String propertyValue = newPathStringBuffer.toString();

		// output the path to the specified property
		project.setNewProperty(m_property, propertyValue);

		return;

	}


}
