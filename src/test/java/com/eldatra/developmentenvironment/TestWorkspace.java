package com.eldatra.developmentenvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Writes the test workspaces: a product (orders) that needs an internal component (common, which needs core)
 * at every process, log 2.0 at runtime and testlib at compile time; a second product (billing); and two
 * versions of the third-party component log. Runs tasks in an Ant project as Ant does, keeping the log.
 */
public class TestWorkspace
{
	public final File m_home;
	public final Project m_project = new Project();
	private final ByteArrayOutputStream m_log = new ByteArrayOutputStream();

	public TestWorkspace(File home) throws IOException
	{
		m_home = home;
		DefaultLogger logger = new DefaultLogger();
		// Output and errors go into the same buffer, so getLog sees both in the order they were
		// logged.
		logger.setOutputPrintStream(new PrintStream(m_log, true));
		logger.setErrorPrintStream(new PrintStream(m_log, true));
		logger.setMessageOutputLevel(Project.MSG_INFO);
		m_project.addBuildListener(logger);
		// The project is initialised before any task is attached to it.
		m_project.init();
		// common has no requiredFor, so orders needs it at every process; log is needed only at
		// runtime and testlib only at compile time.
		component("product/orders", "name=\"orders\" productCode=\"ORD\" type=\"product\" version=\"1.2\"", """
			    <Dependencies>
			        <Dependency name="common" version="1.0"/>
			        <Dependency name="log" requiredFor="RUNTIME" version="2.0"/>
			        <Dependency name="testlib" requiredFor="COMPILE" version="1.0"/>
			    </Dependencies>
			    <SuppliedJars>
			        <SuppliedJar file="lib/orders-api.jar"/>
			    </SuppliedJars>
			""");
		component("product/billing", "name=\"billing\" type=\"product\" version=\"2.0\"", "");
		component("internal/common", "name=\"common\" type=\"internal\" version=\"1.0\"", """
			    <Dependencies>
			        <Dependency name="core" version="1.0"/>
			        <Dependency name="log" version="2.0"/>
			    </Dependencies>
			""");
		component("internal/core", "name=\"core\" type=\"internal\" version=\"1.0\"", "");
		// Each log version gets its own folder, which makes the name log ambiguous without a
		// version.
		for (String version : new String[] {"1.0", "2.0"})
		{
			component("thirdparty/log/" + version, "name=\"log\" type=\"thirdparty\" version=\"" + version + "\"", """
				    <SuppliedJars>
				        <SuppliedJar file="log.jar"/>
				    </SuppliedJars>
				""");
		}
		component("thirdparty/testlib/1.0", "name=\"testlib\" type=\"thirdparty\" version=\"1.0\"", """
			    <SuppliedJars>
			        <SuppliedJar file="testlib.jar"/>
			    </SuppliedJars>
			""");
	}

	public String getHome()
	{
		return m_home.getPath();
	}

	public File file(String path)
	{
		return new File(m_home, path);
	}

	/** Writes development/&lt;path&gt;/info.xml, indented as the model writes it back. */
	public File component(String path, String attributes, String elements) throws IOException
	{
		// With no elements, Component is self-closing. Tests match its version on the closing "/>"
		// or ">", so this shape must stay the same.
		String infoXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + (elements.isEmpty() ? "<Component " + attributes + "/>\n" : "<Component " + attributes + ">\n" + elements + "</Component>\n");
		return write("development/" + path + "/info.xml", infoXml);
	}

	public File write(String path, String text) throws IOException
	{
		File file = file(path);
		// The mkdirs result is ignored, so a folder that already exists is fine.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public String read(String path) throws IOException
	{
		return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
	}

	/** Writes a jar of one STORED entry, so that its local header carries the CRC. */
	public File jar(String path, String entryName, String content) throws IOException
	{
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		File file = file(path);
		file.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file)))
		{
			ZipEntry entry = new ZipEntry(entryName);
			CRC32 crc = new CRC32();
			crc.update(bytes);
			// A STORED entry must have its size and CRC set before putNextEntry, or
			// ZipOutputStream throws a ZipException.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(bytes.length);
			entry.setCrc(crc.getValue());
			out.putNextEntry(entry);
			out.write(bytes);
		}
		return file;
	}

	public <T extends Task> T task(T task)
	{
		task.setProject(m_project);
		// DefaultLogger prints this name in brackets before each line; getLog strips it off again.
		task.setTaskName(task.getClass().getSimpleName());
		return task;
	}

	public String property(String name)
	{
		return m_project.getProperty(name);
	}

	/** @return the text logged so far, without the task names in front */
	public String getLog()
	{
		// Removes leading spaces and one "[Name] " prefix from each line, e.g. "
		// [ListDependenciesTask] Requires (1)" becomes "Requires (1)".
		return new String(m_log.toByteArray(), StandardCharsets.UTF_8).replaceAll("(?m)^ *\\[\\w+\\] ", "");
	}
}
