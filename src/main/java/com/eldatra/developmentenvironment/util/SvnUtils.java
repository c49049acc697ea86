/*
 * Static helpers over the SVNKit client and repository APIs for URL parsing, info, copy, switch,
 * merge, directory creation, node-kind and existence checks, and file download. Every SVNException
 * is rethrown wrapped in a RuntimeException, so callers handle no checked exceptions. Client
 * operations use an SVNClientManager supplied by the caller, while the node-kind, existence and
 * file-content helpers open their own repository session on the given URL and close it before
 * returning. Directory creation walks URLs upward as text through getParentUrl and
 * urlContainsOnlyHost, probing each level with doesUrlExist.
 */
package com.eldatra.developmentenvironment.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SvnUtils {

  public static final String PATH_SEPARATOR = "/";

  /**
   * A negative revision is passed to checkPath and getFile, which SVNKit treats as the latest
   * (HEAD) revision.
   */
  public static final long LATEST_REVISION_NUMBER = -1L;

  static {
    // Runs once when the class is loaded, before any of its static methods execute.
    setupLibrary();
  }

  private SvnUtils() {}

  /**
   * This must be done before library can be used, so just do it automatically here.
   */
  private static void setupLibrary() {
    /*
     * For using over http:// and https://
     */
    DAVRepositoryFactory.setup();
    /*
     * For using over svn:// and svn+xxx://
     */
    SVNRepositoryFactoryImpl.setup();
  }

  public static SVNClientManager newClientManager() {
    return SVNClientManager.newInstance();
  }

  public static SVNClientManager newClientManager(String name, String password) {
    // The null options argument leaves client options at SVNKit defaults, and name and password
    // serve as the authentication credentials.
    return SVNClientManager.newInstance(null, name, password);
  }

  public static SVNRepository getRepository(String svnUrl) {
    SVNRepository repository = null;
    try {
      // parseURIEncoded expects an already percent-encoded string, unlike createSVNURL, which uses
      // parseURIDecoded. The caller owns the returned repository and closes its session, as
      // getNodeKind and getFileContents do in finally blocks.
      repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(svnUrl));
    } catch (SVNException svne) {
      throw new RuntimeException(svne);
    }
    return repository;
  }

  public static SVNURL createSVNURL(String url) {
    try {
      return SVNURL.parseURIDecoded(url);
    } catch (SVNException svne) {
      throw new RuntimeException(svne);
    }
  }

  public static SVNInfo doInfo(SVNClientManager clientManager, File workingCopyPath, SVNRevision revision) {
    try {
      return clientManager.getWCClient().doInfo(workingCopyPath, revision);
    } catch (SVNException svne) {
      throw new RuntimeException(svne);
    }
  }

  public static SVNInfo doInfo(SVNClientManager clientManager, SVNURL svnUrl, SVNRevision pegRevision, SVNRevision revision) {
    try {
      return clientManager.getWCClient().doInfo(svnUrl, pegRevision, revision);
    } catch (SVNException svne) {
      throw new RuntimeException(svne);
    }
  }

  public static SVNCommitInfo doCopy(SVNClientManager clientManager, String filePath, String revision, String targetUrl,
      String commitMessage) {
    try {
      File file = new File(filePath);
      SVNURL targetSvnUrl = createSVNURL(targetUrl);
      SVNRevision svnRevision = SVNRevision.parse(revision);
      SVNCopySource[] sources = {new SVNCopySource(svnRevision, svnRevision, file)};
      // Copies a working-copy path straight into the repository as one commit. The parsed revision
      // is used as both peg and operative revision. The three false flags mean no move, no
      // creation of missing parents, and no failure when the target exists, and no revision
      // properties are set.
      return clientManager.getCopyClient().doCopy(sources, targetSvnUrl, false, false, false, commitMessage, null);
    } catch (SVNException svne) {
      throw new RuntimeException(svne);
    }
  }

  public static long doSwitch(SVNClientManager clientManager, String filePath, String url, String revision) {
    try {
      File file = new File(filePath);
      SVNURL svnUrl = createSVNURL(url);
      SVNRevision svnRevision = SVNRevision.parse(revision);
      boolean recursive = true;
      // Switches the working copy recursively to the given URL and returns the revision number it
      // now has.
      long revisionSwitchedTo = clientManager.getUpdateClient().doSwitch(file, svnUrl, svnRevision, recursive);
      return revisionSwitchedTo;
    } catch (SVNException svne) {
      throw new RuntimeException(svne);
    }
  }

  public static void doMerge(SVNClientManager clientManager, String url, String revision1, String revision2,
      String destinationFilePath) {
    try {
      File destinationFile = new File(destinationFilePath);
      SVNURL svnUrl = createSVNURL(url);
      SVNRevision svnRevision1 = SVNRevision.parse(revision1);
      SVNRevision svnRevision2 = SVNRevision.parse(revision2);
      boolean recursive = true;
      boolean useAncestry = true;
      boolean force = false;
      boolean dryRun = false;
      // Merges the changes in url between revision1 and revision2, with HEAD as the peg revision,
      // into the destination working copy. Ancestry is used, the merge is not forced, and it is
      // not a dry run, so local files are changed.
      clientManager.getDiffClient().doMerge(svnUrl, SVNRevision.HEAD, svnRevision1, svnRevision2, destinationFile, recursive,
          useAncestry, force, dryRun);
      return;
    } catch (SVNException svne) {
      throw new RuntimeException(svne);
    }
  }

  public static void ensureUrlExists(SVNClientManager clientManager, String svnUrlString, String commitMessage) {
    // The empty path makes the probe check the session root, which is the URL itself; doMkDir then
    // also creates any missing ancestors.
    if (!doesUrlExist(svnUrlString, ""))
      doMkDir(clientManager, svnUrlString, commitMessage);
  }

  public static List<SVNURL> doMkParentDir(SVNClientManager clientManager, String svnUrlString, String commitMessage) {
    // For a host-only URL, getParentUrl gives null, the doMkDir loop does not run, and an empty
    // list comes back without a commit.
    return doMkDir(clientManager, getParentUrl(svnUrlString), commitMessage);
  }

  public static List<SVNURL> doMkDir(SVNClientManager clientManager, String svnUrlString, String commitMessage) {
    List<SVNURL> svnUrlsToMake = new ArrayList<SVNURL>();
    boolean urlDoesExist = false;
    while (!urlDoesExist && svnUrlString != null && !urlContainsOnlyHost(svnUrlString)) {
      if (!(urlDoesExist = doesUrlExist(svnUrlString, ""))) {
        svnUrlsToMake.add(createSVNURL(svnUrlString));
        svnUrlString = getParentUrl(svnUrlString);
      }
    }
    if (!svnUrlsToMake.isEmpty()) {
      Collections.reverse(svnUrlsToMake);
      SVNURL[] svnUrls = new SVNURL[svnUrlsToMake.size()];
      svnUrls = svnUrlsToMake.toArray(svnUrls);
      try {
        clientManager.getCommitClient().doMkDir(svnUrls, commitMessage);
      } catch (SVNException svne) {
        throw new RuntimeException(svne);
      }
    }
    // The list holds the URLs created, parent first, and is empty when the URL already existed.
    return svnUrlsToMake;
  }

  public static SVNNodeKind getNodeKind(String svnComponentUrl, String filePath) {
    return getNodeKind(svnComponentUrl, filePath, LATEST_REVISION_NUMBER);
  }

  public static SVNNodeKind getNodeKind(String svnComponentUrl, String filePath, long revision) {
    SVNRepository repository = getRepository(svnComponentUrl);
    try {
      // filePath is relative to svnComponentUrl, the session root. The session is closed in
      // finally whether checkPath succeeds or throws.
      return repository.checkPath(filePath, revision);
    } catch (SVNException svne) {
      throw new RuntimeException(svne);
    } finally {
      repository.closeSession();
    }
  }

  public static String getUrlForWorkingCopyPath(SVNClientManager clientManager, String workingCopyPath) {
    File workingCopyFile = new File(workingCopyPath);
    // The WORKING revision reads the working copy's own metadata, giving the repository URL it is
    // checked out from.
    SVNInfo svnInfo = SvnUtils.doInfo(clientManager, workingCopyFile, SVNRevision.WORKING);
    return svnInfo.getURL().toString();
  }

  public static boolean doesUrlExist(String svnComponentUrl, String filePath) {
    return doesUrlExist(svnComponentUrl, filePath, LATEST_REVISION_NUMBER);
  }

  public static boolean doesUrlExist(String svnComponentUrl, String filePath, long revision) {
    SVNNodeKind nodeKind = getNodeKind(svnComponentUrl, filePath, revision);
    // Any kind other than NONE, including unknown, counts as existing.
    return nodeKind != SVNNodeKind.NONE;
  }

  public static byte[] getFileContents(String svnComponentUrl, String filePath) {
    return getFileContents(svnComponentUrl, filePath, LATEST_REVISION_NUMBER);
  }

  public static byte[] getFileContents(String svnComponentUrl, String filePath, long revision) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    SVNProperties fileProperties = null;
    SVNRepository repository = getRepository(svnComponentUrl);
    try {
      // The whole file is buffered in memory, and passing null properties means file properties
      // are not collected.
      repository.getFile(filePath, revision, fileProperties, baos);
    } catch (SVNException svne) {
      throw new RuntimeException(svne);
    } finally {
      repository.closeSession();
    }
    return baos.toByteArray();
  }

  private static boolean urlContainsOnlyHost(String svnUrlString) {
    int numberOfSeparators = StringUtils.countMatches(svnUrlString, "/");
    return numberOfSeparators == 2 || (numberOfSeparators == 3 && svnUrlString.endsWith("/"));
  }

  private static String getParentUrl(String svnUrlString) {
    String parentUrl = null;
    if (!urlContainsOnlyHost(svnUrlString)) {
      parentUrl = svnUrlString;
      if (parentUrl.endsWith(PATH_SEPARATOR))
        parentUrl = StringUtils.substringBeforeLast(parentUrl, PATH_SEPARATOR);
      parentUrl = StringUtils.substringBeforeLast(parentUrl, PATH_SEPARATOR);
    }
    return parentUrl;
  }

  /**
   * Writes the info object's toString, then each listed field on its own line, to standard output.
   */
  private static void TEMPprintSvnInfo(SVNInfo svnInfo) {
    System.out.println(svnInfo.toString());
    System.out.println("URL: " + svnInfo.getURL());
    System.out.println("File: " + svnInfo.getFile());
    System.out.println("Kind: " + svnInfo.getKind());
    System.out.println("Remote: " + svnInfo.isRemote());
    System.out.println("Revision: " + svnInfo.getRevision());
    System.out.println("Repository Root URL: " + svnInfo.getRepositoryRootURL());
    System.out.println("Path: " + svnInfo.getPath());
    System.out.println("CopyFromURL: " + svnInfo.getCopyFromURL());
  }

  /**
   * Prints info for a local working copy, then info for its URL with peg revision 663 and
   * operative revision 662.
   */
  public static void main(String[] args) {
    SVNClientManager cm = newClientManager();

    String path = "C:/projects/acmeproducts/development/internal/testsvnbranchaaa";
    SVNInfo svnInfo = SvnUtils.doInfo(cm, new File(path), SVNRevision.WORKING);
    TEMPprintSvnInfo(svnInfo);
    System.out.println();
    SVNURL svnUrl = svnInfo.getURL();
    SVNInfo svnInfo2 = SvnUtils.doInfo(cm, svnUrl, SVNRevision.create(663), SVNRevision.create(662));
    TEMPprintSvnInfo(svnInfo2);
  }

}
