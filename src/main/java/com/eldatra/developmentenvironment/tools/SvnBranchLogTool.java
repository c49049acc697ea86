/*
 * Turns the text of a verbose Subversion log into a Swing tree of changed paths, each node holding
 * the revisions that touched it. readLog parses each revision's number, author, date, changed
 * paths and message. An optional second file maps branch directories to labels, and buildTree
 * files each revision under a node path made of the branch label, the component segments and the
 * path segments. Selecting nodes gathers every revision in their subtrees into a table, newest
 * first, and also writes them to log.txt. A checkbox decides whether subtrees touched only by
 * copies are shown. The static GUI fields are created by setUpGui and must exist before main or
 * updateLog use them.
 */
package com.eldatra.developmentenvironment.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class SvnBranchLogTool
{
    static JTree m_tree;
    static JTable m_table;
    static JCheckBox m_includeCopyCheckBox;


    /**
     * Returns the matcher only when the pattern covers the whole string, otherwise null, so
     * readLog can test and capture in one condition.
     */
    static Matcher match(Pattern p, String s)
    {
        Matcher m = p.matcher(s);
        return m.matches() ? m : null;
    }

    static  List<RevisionLog> readLog(BufferedReader r) throws Exception
    {
        // Captures the revision number, the author (text up to the next bar) and the date text
        // before a parenthesised part; whatever follows the last bar is ignored.
        Pattern revPtrn = Pattern.compile("r(\\d+) \\| ([^|]*) \\| (.*) (\\(.*\\)) \\|.*");
        // Changed-path lines are three spaces, a one-letter action flag and the path, possibly
        // followed by a (from ...) copy source.
        Pattern pathPtrn = Pattern.compile("   ([A-Z]) (.*)");
        Pattern blankPtrn = Pattern.compile("\\s*");
        Pattern sepPtrn = Pattern.compile("-+");

        String line;
        List<RevisionLog> out = new ArrayList<RevisionLog>();
        boolean readMessage = false;
        RevisionLog l = null;
        // Lines are tried in order as revision header, changed path, blank, dashed separator, then
        // message text. Lines matching none of these before a blank has been seen, such as the
        // heading above the changed paths, are ignored.
        while((line = r.readLine()) != null)
        {
            Matcher m;
            if ((m = match(revPtrn, line)) != null)
            {
                l = new RevisionLog();
                l.revision = m.group(1);
                l.author = m.group(2);
                l.date = m.group(3);
                
            }
            else if ((m = match(pathPtrn, line)) != null)
            {
                PathLog pl = new PathLog();
                pl.flag = m.group(1);
                // Paths outside branches/development are dropped, so a revision can end up with no
                // paths and appear in no tree node.
                if (pl.assignPath(m.group(2)))
                {
                    l.paths.add(pl);
                }
            }
            else if ((m = match(blankPtrn, line)) != null)
            {
                // A blank line starts the message. Because blanks are matched before the message
                // branch, blank lines inside a message just set the flag again and are not
                // appended.
                readMessage = true;
            }
            else if ((m = match(sepPtrn, line)) != null)
            {
                // A record is kept only when a dashed separator follows it, so the result keeps
                // log order and depends on the closing separator after the last entry.
                if (l != null)
                {
                    out.add(l);
                }
                l = null;
                readMessage = false;
                
            }
            else if (readMessage)
            {
                // Separators go only between message lines, so a one-line message contains none.
                if (l.message.length() > 0)
                {
                    l.message.append(System.getProperty("line.separator"));
                }

                l.message.append(line);
            }
        }
        return out;
    }

    /**
     * A line starting with BRANCH: sets the label for the lines after it. Each later line that is
     * a branches/development URL maps its component and branch to that label. A URL before any
     * label, or one whose pair is already mapped, is reported on stderr and skipped. Since main's
     * map uses BranchComparator, URLs that differ only below the branch directory count as the
     * same key.
     */
    static void readBranchDirectories(BufferedReader r, Map<PathLog, String> map) throws Exception
    {
        String branchStart = "BRANCH:";

        String line;
        String branchLabel = null;
        while((line = r.readLine()) != null)
        {
            if (line.startsWith(branchStart))
            {
                branchLabel = line.substring(branchStart.length()).trim();
            }

            PathLog p = new PathLog();
            if (p.assignFromSvnURL(line))
            {
                if (branchLabel == null)
                {
                    System.err.println("Branch label not defined: " + line);
                }
                else if (map.get(p) != null)
                {
                    System.err.println("Directory already mapped: " + line + " to " + map.get(p));
                }
                else
                {
                    map.put(p, branchLabel);
                }
            }
        }
    }


    /**
     * Walks down one name at a time and creates missing children on demand, so paths that share a
     * prefix share nodes. An empty path returns r itself.
     */
    static Node getNode(Node r, List<String> path)
    {
        if (path.isEmpty())
        {
            return r;
        }
        else
        {
            Node child = r.children.get(path.get(0));
            if (child == null)
            {
                child = new Node();

                child.parent = r;
                child.name = path.get(0);

                r.children.put(path.get(0), child);
            }
            return getNode(child, path.subList(1, path.size()));
        }
    }

    static Node buildTree(List<RevisionLog> log, Map<PathLog, String> branchDef)
    {
        Node root = new Node();
        for (RevisionLog l : log)
        {
            for (PathLog pl : l.paths)
            {
                // Example: a change to .../branches/development/a/b/rel1/src/X.java with no label
                // gives the node path rel1, a, b, src, X.java.
                Node n = getNode(root, pl.asList(branchDef));
                n.revisions.add(l);
                // A node stays copy-only while every change filed directly under it was a copy,
                // and one ordinary change clears the flag for good. Intermediate nodes that no
                // change names directly keep the true they started with.
                n.copy = n.copy && pl.copy;
            }
        }
        return root;
    }

    /**
     * Indents each name by depth and its revisions one space deeper. Calling with -1 skips the
     * node's own lines and prints its children from depth 0.
     */
    static void printNode(int indent, Node n)
    {
        if (indent >= 0)
        {
            for (int i = 0; i < indent; i++)
            {
                System.out.print(" ");
            }
            System.out.println(n.name);
            for (RevisionLog r : n.revisions)
            {
                for (int i = 0; i < indent+1; i++)
                {
                    System.out.print(" ");
                }
                System.out.println(r.revision + ":" + r.message);
            }
        }


        for (Node child : n.children.values())
        {
            printNode(indent+1, child);
        }

    }


    /**
     * Same walk as printNode, but depth is shown by indent+1 asterisks and revisions are printed
     * unindented.
     */
    static void printNodeAsOutline(int indent, Node n)
    {
        if (indent >= 0)
        {
            for (int i = 0; i < indent+1; i++)
            {
                System.out.print("*");
            }
            System.out.println(" " + n.name);
            for (RevisionLog r : n.revisions)
            {
                System.out.println(r.revision + ":" + r.message);
            }
        }

        for (Node child : n.children.values())
        {
            printNodeAsOutline(indent+1, child);
        }
    }

    static void setUpGui()
    {
         //Set the look and feel.
        try {
            UIManager.setLookAndFeel(
            UIManager.getSystemLookAndFeelClassName());
        } catch (Exception exc) {
            System.err.println("Error loading L&F: " + exc);
        }


        //Create the GUI.
        JFrame frame = new JFrame("SVN Log");


        frame.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    System.exit(0);
                }
            });

        m_tree = new JTree();
        m_tree.setRootVisible(false);
        m_table = new JTable();
        // With automatic column creation off, a new model does not rebuild the columns. updateLog
        // creates and sizes them once from the first model, and later models reuse them.
        m_table.setAutoCreateColumnsFromModel(false);
        m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
            new JScrollPane(m_tree), new JScrollPane(m_table));
        splitPane.setDividerLocation(360);

        frame.getContentPane().add(splitPane, BorderLayout.CENTER);

        m_includeCopyCheckBox = new JCheckBox("Include copy-only logs");
        JPanel topPanel = new JPanel();
        topPanel.add(m_includeCopyCheckBox);
        frame.getContentPane().add(topPanel, BorderLayout.NORTH);

        //Display the window.
        frame.pack();
        frame.setSize(new Dimension(1073, 600));
        frame.setVisible(true);
    }


    /**
     * When copy-only logs are excluded, returns null for a subtree whose nodes are all copy-only,
     * and the caller leaves that child out.
     */
    private static DefaultMutableTreeNode buildSwingTree(Node n, boolean includeCopyOnlyLogs)
    {
        if (!includeCopyOnlyLogs && n.subTreeHasCopyLogsOnly())
        {
            return null;
        }

        // The Node is stored as the user object so updateLog can get back to it; its toString
        // supplies the label shown.
        DefaultMutableTreeNode tn = new DefaultMutableTreeNode(n, true);
        for (Node child : n.children.values())
        {
            DefaultMutableTreeNode childTreeNode = buildSwingTree(child, includeCopyOnlyLogs);
            if (childTreeNode != null)
            {
                tn.add(childTreeNode);
            }
        }
        return tn;
    }


    static boolean m_tableModelInited;
    static void updateLog()
    {
        // Selection comes back as row numbers, so each row is turned into a path and then into its
        // Node.
        int[] nodeIndices = m_tree.getSelectionRows();
        if (nodeIndices == null || nodeIndices.length == 0)
        {
            return;
        }

        List nodes = new ArrayList();

        for (int i = 0; i < nodeIndices.length; i++)
        {
            TreePath p = m_tree.getPathForRow(nodeIndices[i]);
            DefaultMutableTreeNode tn = (DefaultMutableTreeNode) p.getLastPathComponent();
            nodes.add(tn.getUserObject());
        }

        // Subtrees of several selected nodes can overlap. The set drops repeats because
        // RevisionLog equality depends only on the revision string.
        HashSet<RevisionLog> revisions = new HashSet<RevisionLog>();
        for (Object node : nodes)
        {
            revisions.addAll(((Node) node).getSubTreeLog());
        }
        List<RevisionLog> log = new ArrayList<RevisionLog>(revisions);
        Collections.sort(log, new RevisionLog.RevisionComparator());

        m_table.setModel(new RevisionsTableModel(log));
        // Each refresh overwrites log.txt in the working directory with tab-separated fields per
        // revision. A multi-line message spans several file lines. A write failure is only
        // printed, and the table still shows the data.
        try (FileWriter fw = new FileWriter("log.txt"))
        {
            for (RevisionLog l : log)
            {
                fw.write(l.revision + "\t" + l.author + "\t" + l.date + "\t" + l.message +
                         System.getProperty("line.separator"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        // Widths go to revision, author, date and message in that order, matching
        // RevisionsTableModel's column numbers.
        if (!m_tableModelInited)
        {
            m_table.createDefaultColumnsFromModel();
            m_table.getColumnModel().getColumn(0).setPreferredWidth(60); 
            m_table.getColumnModel().getColumn(1).setPreferredWidth(60);
            m_table.getColumnModel().getColumn(2).setPreferredWidth(160);
            m_table.getColumnModel().getColumn(3).setPreferredWidth(425);
            m_tableModelInited = true;
        }

    }


    static class PathLog
    {
        /**
         * Example: .../branches/development/a/b/rel1/src/X.java gives component a/b (two
         * segments), branch rel1 and path src/X.java. A URL ending at rel1 leaves group 3 null.
         */
        static Pattern pathPartsPtrn = Pattern.compile(".*/branches/development/([^/]*/[^/]*)/([^/]*)(?:/(.*))?");

        String flag;
        String component;
        String branch;
        String path;
        boolean copy;

        /**
         * The first word is the path, and a second word of "(from" marks a copy. The result is
         * whatever assignFromSvnURL reports, so copy can be set even when the path is rejected.
         */
        boolean assignPath(String msg)
        {
            String[] parts = msg.split("\\s+");
            if (parts.length > 1 && parts[1].equals("(from"))
            {
                copy = true;
            }
            return assignFromSvnURL(parts[0]);
        }

        boolean assignFromSvnURL(String url)
        {
            Matcher m;
            if ((m = match(pathPartsPtrn, url)) != null)
            {
                component = m.group(1);
                path = m.group(3);
                branch = m.group(2);
                if (path == null)
                {
                    path = "";
                }
                return true;
            }
            else
            {
                return false;
            }
        }


        /**
         * The first element is the label mapped for this component and branch, or the raw branch
         * name when there is none. Then come the component segments, then the path segments unless
         * the path is blank.
         */
        List<String> asList(Map<PathLog, String> branchDef)
        {
            List<String> out = new ArrayList<String>();

            if (branchDef != null)
            {
                String branchLabel = branchDef.get(this);

                out.add(branchLabel == null ? branch : branchLabel);
            }
            else
            {
                out.add(branch);
            }
            
            out.addAll(Arrays.asList(component.split("/")));
            if (!path.matches("\\s*"))
            {
                out.addAll(Arrays.asList(path.split("/")));
            }

            return out;
        }

        public String toString()
        {
            return component + " " + branch + " " + path;
        }


        /**
         * Compares component, then branch, and ignores path and flag, so a TreeMap using it treats
         * every path in one branch directory as one key.
         */
        static class BranchComparator implements Comparator<PathLog>
        {
            public int compare(PathLog o1, PathLog o2)
            {
                int c = o1.component.compareTo(o2.component);
                if (c != 0)
                {
                    return c;
                }
                else
                {
                    return o1.branch.compareTo(o2.branch);
                }
            }
        }
    }




    static class RevisionLog
    {

        public static class RevisionComparator implements Comparator<RevisionLog>
        {
            public int compare(RevisionLog a, RevisionLog b)
            {
                // Parses the digits captured by readLog and compares in reverse, so higher
                // revisions sort first and 10 comes before 9.
                return new Integer(b.revision).compareTo(new Integer(a.revision));
            }
        }


        String revision;
        String author;
        String date;
        List<PathLog> paths = new ArrayList<PathLog>();
        StringBuilder message = new StringBuilder();

        /**
         * Identity is the revision number alone, so the same revision reached through different
         * nodes merges in a set.
         */
        public int hashCode()
        {
            return revision.hashCode();
        }

        public boolean equals(Object obj)
        {
            return revision.equals(((RevisionLog) obj).revision);
        }
    }

    static class Node
    {
        /**
         * The TreeMap keeps children sorted by name, which fixes their order in the Swing tree and
         * the printouts.
         */
        Map<String, Node> children = new TreeMap<String, Node>();
        Node parent;
        String name;
        boolean copy;

        List<RevisionLog> revisions = new ArrayList<RevisionLog>();

        Node()
        {
            // Starts copy-only; buildTree clears this when a non-copy change lands on the node.
            copy = true;
        }

        public String toString()
        {
            return name;
        }

        List<RevisionLog> getNodeLog()
        {
            return revisions;
        }

        /**
         * Merges this node's revisions with all descendants' through a set to remove repeats, then
         * returns them newest first.
         */
        List<RevisionLog> getSubTreeLog()
        {
            HashSet<RevisionLog> out = new HashSet<RevisionLog>(revisions);
            for (Node child : children.values())
            {
                out.addAll(child.getSubTreeLog());
            }
            List<RevisionLog> l = new ArrayList<RevisionLog>(out);
            Collections.sort(l, new RevisionLog.RevisionComparator());

            return l;
        }

        boolean nodeHasCopyLogsOnly()
        {
            return copy;
        }

        /**
         * True only if this node and every descendant are copy-only; it stops at the first node
         * that is not.
         */
        boolean subTreeHasCopyLogsOnly()
        {
            if (!nodeHasCopyLogsOnly())
            {
                return false;
            }

            for (Node child : children.values())
            {
                if (!child.subTreeHasCopyLogsOnly())
                {
                    return false;
                }
            }
            return true;
        }
    }

    static class RevisionsTableModel extends AbstractTableModel
    {
        private List<RevisionLog> m_log;

        RevisionsTableModel(List<RevisionLog> log)
        {
            m_log = log;
        }

        public int getRowCount()
        {
            return m_log.size();
        }

        public int getColumnCount()
        {
            // Four columns: revision, author, date and message, in the order getValueAt uses.
            return 4;
        }

        public Object getValueAt(int row, int column)
        {
            RevisionLog l = m_log.get(row);
            switch (column)
            {
            case 0:
                return l.revision;
            case 1:
                return l.author;
            case 2:
                return l.date;
            case 3:
                return l.message.toString();
            default:
                return null;
            }

        }
    }

    public static void main(String[] args) throws Exception
    {
        // Runs first because the tree and checkbox fields it creates are used below.
        setUpGui();


        Reader in;
        // The log comes from the file named by the first argument, or from standard input when
        // there is none. An optional second argument names the branch label file.
        if (args.length > 0)
        {
            in = new FileReader(args[0]);
        }
        else
        {
            in = new InputStreamReader(System.in);
        }

        BufferedReader r = new BufferedReader(in);
        List<RevisionLog> l = readLog(r);
        r.close();

        Map<PathLog, String> branchDefMap = null;
        if (args.length > 1)
        {
            branchDefMap = new TreeMap<PathLog, String>(new PathLog.BranchComparator());
            r = new BufferedReader(new FileReader(args[1]));
            readBranchDirectories(r, branchDefMap);
            r.close();
        }

        Node root = buildTree(l, branchDefMap);

        // Starts with copy-only subtrees hidden, matching the checkbox's unchecked state.
        DefaultMutableTreeNode tn = buildSwingTree(root, false);
        m_tree.setModel(new DefaultTreeModel(tn));

        m_tree.addTreeSelectionListener(new TreeSelectionListener()
            {
                public void valueChanged(TreeSelectionEvent e)
                {
                    SvnBranchLogTool.updateLog();
                }
            });

        m_includeCopyCheckBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Rebuilds from the same Node tree each time the checkbox changes; the parsed
                    // data is not read again.
                    DefaultMutableTreeNode tn = buildSwingTree(root, m_includeCopyCheckBox.isSelected());
                    m_tree.setModel(new DefaultTreeModel(tn));
                }
            });
    }
}
