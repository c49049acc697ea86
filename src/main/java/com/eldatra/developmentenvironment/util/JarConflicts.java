package com.eldatra.developmentenvironment.util;

import com.eldatra.bootstrap.classloader.ClassFileLocationFinder;
import com.eldatra.bootstrap.components.ProcessRequiredForEnum;
import com.eldatra.bootstrap.components.Workspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
   Attempt to determine if there are jars that have classes that
   conflict w/ classes in other jars. This could mean a CRC mismatch
   and/or the same class defined in two jars.
 */
public class JarConflicts {

	// All the jar files (in "classpath"-order).
	public List<File> jarFiles;

	// Map class names to a map from crc to list of jar files.  If there is a
	// single entry in the list of jar files, that entry has the CRC of
	// interest. Note, under some circumstances, -1 can be entered instead of the
	// actual CRC.
	public Map<String,Map<Long,List<File>>> classToJarListMap;

	// Jars that contain conflicting classes.
	public List<File> conflictingJars;

	// Classes that map to more than one jar/crc.
	public Collection<String> multiDefinedClasses;

	// I/O error messages
	public List<String> ioErrors;

	/**
	 * All analysis runs here. The list is kept as given, and its order decides the order of
	 * conflictingJars.
	 */
	public JarConflicts(List<File> jarFiles, boolean useCrc) {
		this.jarFiles = jarFiles;
		buildJarInfo();
		findConflicts(useCrc);
	}

	private void buildJarInfo() {
		classToJarListMap = new HashMap<String,Map<Long,List<File>>>();
		ioErrors = new ArrayList<String>();

		for(File f : jarFiles) {
			// A failing jar is recorded in ioErrors and scanning moves on. Classes read from it
			// before the failure stay in the map.
			try(FileInputStream fis = new FileInputStream(f); JarInputStream is = new JarInputStream(fis)) {
				JarEntry e;
				while((e = is.getNextJarEntry()) != null) {
					String name = e.getName();
					// Keys are full entry paths such as a/b/C.class.
					if(name.endsWith(".class")) {
						Map<Long,List<File>> crcMap = classToJarListMap.get(name);
						if(crcMap == null) {
							crcMap = new HashMap<Long,List<File>>();
							classToJarListMap.put(name,crcMap);
						}
						// getCrc returns -1 when the CRC is not known at this point. All such
						// entries share the -1 bucket.
						long crc = e.getCrc();
						List<File> fileList= crcMap.get(crc);
						if(fileList==null) {
							fileList = new ArrayList<File>();
							crcMap.put(crc,fileList);
						}
						// A jar containing the same entry twice, or listed twice, appears twice in
						// its list.
						fileList.add(f);
					}
				}
			} catch(IOException e) {
				ioErrors.add(f.getPath() + ": " + e.getMessage());
			}
		}
	}

	private void findConflicts(boolean useCrc) {
		Set<File> conflictingJarsSet = new HashSet<File>();
		multiDefinedClasses = new ArrayList<String>();

		for(Map.Entry<String,Map<Long,List<File>>> entry : classToJarListMap.entrySet()) {
			boolean conflict = false;

			// With all CRCs known, a conflict means more than one distinct CRC.
			// Otherwise, count the jars on all the lists in the map.
			if(useCrc && (entry.getValue().get(-1L)==null || entry.getValue().get(-1L).isEmpty())) {
				if(entry.getValue().size()>1) {
					conflict = true;
				}
			} else {
				int jarCount = 0;
				for(List<File> l : entry.getValue().values()) {
					jarCount += l.size();
				}
				if(jarCount>1) {
					conflict = true;
				}
			}

			// Process conflicting classes and jars.
			if(conflict) {
				multiDefinedClasses.add(entry.getKey());
				for(List<File> l : entry.getValue().values()) {
					for(File jar : l) {
						conflictingJarsSet.add(jar);
					}
				}
			}
		}

		// Keep the conflicting jars in their original order.
		conflictingJars = new ArrayList<File>(jarFiles);
		// retainAll keeps jarFiles order, including any repeated jars.
		conflictingJars.retainAll(conflictingJarsSet);

	}

	/**
	 * No separator is added after the last element. An empty collection gives "".
	 */
	private static String asDelimitedString(Collection<?> c, String sep) {
		boolean first = true;
		StringBuffer sb = new StringBuffer();
		for(Object o : c) {
			if(!first) { sb.append(sep); }
			sb.append(o);
			first = false;
		}
		return(sb.toString());
	}

	public String toStringIOErrors() {
		String nl = System.getProperty("line.separator");
		return(asDelimitedString(ioErrors,nl));
	}

	public String toStringConflictingJars() {
		String nl = System.getProperty("line.separator");
		return(asDelimitedString(conflictingJars,nl));
	}

	public String toStringMultiDefinedClasses() {
		StringBuffer sb = new StringBuffer();
		String nl = System.getProperty("line.separator");

		for(String className : multiDefinedClasses) {
			sb.append(className + nl);
			// Prints each jar with its CRC in parentheses. The CRC is -1 where it was unknown.
			for(Map.Entry<Long,List<File>> entry : classToJarListMap.get(className).entrySet()) {
				for(File f : entry.getValue()) {
					sb.append("  " + f.getPath() + "(" + entry.getKey() + ")" + nl);
				}
			}
		}
		return(sb.toString());
	}

	public String toString() {
		String nl = System.getProperty("line.separator");
		return("IO Errors:" + nl + toStringIOErrors() + nl + nl + "Classes that have multiple definitions: " + nl + toStringMultiDefinedClasses() + nl + nl + "Jars that have conflicts: " + nl + toStringConflictingJars());
	}

	/**
	 * args[0] is the workspace home and args[1] the component path. Runtime jars are compared with
	 * CRC checking on.
	 */
	public static void main(String[] args) throws Exception{
		EnumSet<ProcessRequiredForEnum> processesRequiredFor= EnumSet.of(ProcessRequiredForEnum.RUNTIME);

		String workspaceHome = args[0];
		String componentPath = args[1];

		Workspace workspace = Workspace.getWorkspace(workspaceHome);

		List<File> files = ClassFileLocationFinder.getComponentPathAsFileList(componentPath, workspace, true,
		                   processesRequiredFor);

		JarConflicts j = new JarConflicts(files, true);
		System.out.println(j);
	}

}
