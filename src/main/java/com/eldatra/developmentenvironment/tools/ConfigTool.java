/*
 * Checks that every {{name}} placeholder used in a set of files has a definition in two property
 * files. main first walks the file or directory given as the first argument and records, for each
 * placeholder name, the files that mention it. It then merges configuration.basic.properties and
 * configuration.advanced.properties from shared/config under the second argument into one map.
 * Finally it prints each used name that has no definition, along with the files that use it.
 */
package com.eldatra.developmentenvironment.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigTool
{

    /**
     * Reads to the end one char at a time and returns the whole text. Closing the BufferedReader
     * in finally also closes the wrapped reader, so callers need not close it themselves.
     */
    static String readerAsString(Reader r) throws IOException
    {
        BufferedReader aReader = null;
        String output = null;
        try
        {
            aReader = new BufferedReader(r);

            StringBuffer aBuffer = new StringBuffer();
            for (int aChar = aReader.read(); aChar != -1; aChar = aReader.read())
            {
                aBuffer.append((char) aChar);
            }

            output = aBuffer.toString();
        }
        finally
        {
            if (aReader != null)
            {
                aReader.close();
            }
        }

        return output;

    }

    static void findUsesInFile(File f, Map<String, Collection<File>> uses) throws IOException
    {
        InputStreamReader in = new InputStreamReader(new FileInputStream(f), "UTF-8");
        String s = readerAsString(in);
        // The reluctant group stops at the first closing braces, so text like "{{a}} and {{b}}"
        // yields the names a and b rather than one name spanning both. A file is added once per
        // occurrence, so a name used three times in one file lists that file three times.
        Matcher m = Pattern.compile("\\{\\{(.*?)\\}\\}").matcher(s);
        while (m.find())
        {
            String name = m.group(1);
            Collection<File> files = uses.get(name);
            if (files == null)
            {
                files = new ArrayList<File>();
                uses.put(name, files);
            }

            files.add(f);
        }
    }

    /**
     * Directories recurse into every child, so a whole subtree feeds the same uses map.
     */
    static void findUses(File file, Map<String, Collection<File>> uses) throws IOException
    {
        if (!file.isDirectory())
        {
            findUsesInFile(file, uses);
        }
        else
        {
            File[] children = file.listFiles();
            for (File child : children)
            {
                findUses(child, uses);
            }
        }
    }

    static void loadDefinitions(File f, Map<String, String> defns) throws IOException
    {


        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), "UTF-8"))
        {
            p.load(in);
        }
        Enumeration e = p.propertyNames();

        while (e.hasMoreElements())
        {
            String n = (String) e.nextElement();
            // The first file loaded wins: a name already present keeps its earlier value and the
            // clash is only printed. Because main loads the basic file first, a repeat in the
            // advanced file never overrides it.
            if (defns.containsKey(n))
            {
                System.out.println("Key already defined: " + n + ", " + f);
            }
            else
            {
                defns.put(n, p.getProperty(n));
            }
        }

    }


    public static void main(String[] args) throws Exception
    {
        Map<String, Collection<File>> uses = new HashMap<String, Collection<File>>();
        findUses(new File(args[0]), uses);

        Map<String, String> defns = new HashMap<String, String>();
        File f = new File(args[1], "shared/config/configuration.basic.properties");
        loadDefinitions(f, defns);

        f = new File(args[1], "shared/config/configuration.advanced.properties");
        loadDefinitions(f, defns);



        for (Map.Entry<String, Collection<File>> entry : uses.entrySet())
        {
            String use = entry.getKey();
            if (!defns.containsKey(use))
            {
                System.out.println("Missing definition: " + use + " in " + entry.getValue());
            }
        }
    }
}
