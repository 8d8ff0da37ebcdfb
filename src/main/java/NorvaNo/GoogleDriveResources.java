/*
 * Lists a Drive folder tree by calling the files and drives endpoints and assembling the results
 * into an in-memory tree of ResourceNode objects. resolveFolder runs its lookups once per instance
 * to fix the root folder id and the scope: user folder, shared drive or the 'Shared with me'
 * marker. listFolder fetches every folder in scope, attaches those reachable from the root, walks
 * down to the requested path, and fetches the files under the chosen folders in parallel batches.
 * It then flattens the tree into FileEntry records with relative paths. currentTask always holds
 * the request most recently started, so pause and resume reach whichever transfer is running.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

class GoogleDriveResources
{
  private final RSBContext context;
  private final RSBItem item; 
  private final QueryExecutor2 request;
  /**
   * Replaced by each request this class starts, so pause and resume act only on the latest one.
   */
  private HttpTask currentTask;
  
  /**
   * Stays UNKNOWN when no FolderId setting is given. listFolder treats UNKNOWN as the only scope
   * in which shared drives may be listed.
   */
  private FolderScope folderScope = FolderScope.UNKNOWN;
  /**
   * Null means resolveFolder has not run yet. Afterwards it is the id of the tree root and may
   * hold the literal marker 'SharedWithMe'.
   */
  private String folderId;
  /**
   * Set from the configured folder's metadata, or by listFolder when the path's first segment
   * names a shared drive. Later listings on the same instance reuse it to narrow the search to
   * that drive.
   */
  private String driveId;
  
  public GoogleDriveResources(QueryExecutor2 query)
  {
    super();
    context = query.getContext();
    item = query.getItem();
    request = query;
  }
  
  
  /**
   * The null check on folderId makes the lookups run once. The real root id is fetched first, so
   * FolderId values 'root' or 'my-drive' keep that id, and 'SharedWithMe' or 'shared-with-me' swap
   * in the marker. Any other value is looked up as a file to read its ownership and drive id.
   */
  private void resolveFolder() throws RSBException
  {
     if(folderId != null) return;
    
    RSBItem root = getFile("root", "id");
    folderId = root.getAttr("id");
    
    String paramFolderId = request.getConnectionSetting("FolderId");
    if(StringUtil.isNullOrEmpty(paramFolderId))
    {
      folderScope = FolderScope.UNKNOWN;
      return;
    }
    boolean isUserFolder;
    if(StringUtil.containsMatch(new String[]{ "root", "my-drive" }, paramFolderId, false))
      isUserFolder = true;
    else if(StringUtil.containsMatch(new String[]{ "SharedWithMe", "shared-with-me" }, paramFolderId, false))
    {
      folderId = "SharedWithMe";
      isUserFolder = false;
    }
    else
    {
      folderId = paramFolderId;
      RSBItem folder = getFile(paramFolderId, "ownedByMe,driveId");
      driveId = folder.getAttr("driveId");
      // ownedByMe is parsed with true as the fallback value.
      isUserFolder = StringUtil.parseBoolean(folder.getAttr("ownedByMe"), true);
    }

    // Precedence is a drive id first, then a folder not owned by the user, otherwise the user's
    // own folder. A non-owned folder is accepted only when it is the SharedWithMe marker; any
    // other non-owned id raises an error naming FolderId.
    if(!StringUtil.isNullOrEmpty(driveId))
     folderScope = FolderScope.SHARED_DRIVE;
    else if(!isUserFolder)
    {
      if(!folderId.equals("SharedWithMe"))
        throw ExceptionHelper.create("{0} cannot be used with 'Shared with me' folders.", "FolderId");
      folderScope = FolderScope.SHARED_WITH_ME;
    }
    else
      folderScope = FolderScope.USER;
  }

  /**
   * Downloads the content of fileId through a task kept in currentTask, so pause and resume apply
   * to the transfer. The file argument only appears in the not-found message. When an
   * ExecuteRequest is passed, it is attached to the settings and also receives a GET request
   * builder before execution.
   */
  protected void downloadFile(String file, String fileId, ExecuteRequest task, ConnectionConfig conn) throws RSBException
  {
    if(StringUtil.isNullOrEmpty(fileId))
    {
      throw ExceptionHelper.create("The file {0} could not be found.", file);
    }
    
    HttpRequestSettings settings = RequestFactory.create(conn, "/files/" + fileId + "?alt=media&supportsAllDrives=true", item);
    currentTask = new HttpTask(settings, null);
    currentTask.getSettings().setRequest(task);
    
    if(task != null)
      task.setRequestBuilder(settings.createRequestBuilder("GET"));
    currentTask.execute();
  }

  /**
   * Leading and trailing slashes are trimmed from path. maxDepth 0 lists the folder's direct
   * children and -1 lists every descendant. If the path does not resolve, the empty collector is
   * returned.
   */
  protected EntryCollector listFolder(String path, int maxDepth) throws RSBException
  {
    EntryCollector storageNodes = PathNormalizer.create(request);
    
    resolveFolder();
    
    path = normalizePath(path);
    
    // list all drives in a folder
    boolean sharedDrivesEnabled = false;
    ArrayList<ResourceNode> sharedDrives = null;
    // Shared drives are listed only in UNKNOWN scope and only when IncludeItemsFromAllDrives is
    // true. The SharedWithMe node is added in both cases, so shared files always have a node to
    // attach under.
    if(folderScope == FolderScope.SHARED_DRIVE)
    {
      sharedDrivesEnabled = true;
    }
    else if (folderScope != FolderScope.USER && folderScope != FolderScope.SHARED_WITH_ME)
    { 
      sharedDrivesEnabled = StringUtil.toBoolean(request.getConnectionSetting("IncludeItemsFromAllDrives"), false);
      sharedDrives = sharedDrivesEnabled ? listDrives(folderId) : new ArrayList<ResourceNode>();
      
      // Example: path 'Team/Docs' picks the id of a shared drive named 'Team' when one was listed.
      String sharedDriveId = findDriveIdForPath(path, sharedDrives);
      driveId = StringUtil.coalesce(driveId, sharedDriveId);
      sharedDrives.add(new ResourceNode("SharedWithMe", "SharedWithMe", new String[]{ folderId }));
      
      // If a non-empty path does not start with a shared drive name, all-drives searching is
      // switched off, and ResourceFetcher then queries the 'user' corpus.
      if(driveId == null && !StringUtil.isNullOrEmpty(path))
      {
        sharedDrivesEnabled = false;
      }
    }
    
    // Shared drive nodes and the SharedWithMe node become direct children of the root. Fetched
    // items whose parents list those ids therefore attach beneath them.
    ResourceTree resourceTree = new ResourceTree(folderId, sharedDrives);
    
    // fetch direct subfolders, not in Shared with me
    if(folderScope != FolderScope.SHARED_WITH_ME)
    {
      // list all folders & attach them to the tree
      ArrayList<ResourceNode> directResources = new ResourceFetcher(request.getConnection(), item, null, false, sharedDrivesEnabled, driveId).fetchResources();
      // The first fetch passes no parent ids, so it returns every folder in scope. attachNodes
      // keeps only the folders reachable from the root through parent links.
      resourceTree.attachNodes(directResources);
      
      // see if the path is valid & move root
      resourceTree = resourceTree.resolvePath(path, maxDepth);
      // resolvePath returns a tree rooted at the matched node, or null when some path segment has
      // no matching folder name.
      if(resourceTree == null)
        return storageNodes;
      
      // list contents of the resolved folder(s) depending on maxDepth (if -1 list all)
      ArrayList<String> parentIds = resourceTree.listNames(maxDepth);
      // The second fetch asks for the non-folder items whose parent is any collected id. attachAll
      // then places each item under every node carrying one of its parent ids.
      ArrayList<ResourceNode> childResources = new ResourceFetcher(request.getConnection(), item, parentIds, false, sharedDrivesEnabled, driveId).fetchResources();
      resourceTree.attachAll(childResources);
    }
    
    // include contents of Shared with me if: 
    //    - specified
    //    - the resolved folder is Shared with me
    //    - recursive search is on & any descendant is in Shared with me
    if(folderScope == FolderScope.SHARED_WITH_ME
       || StringUtil.areEqual("SharedWithMe", resourceTree.getRoot().getResourceId())
       || maxDepth != 0 && resourceTree.containsName("SharedWithMe"))
    {
      // list files shared with me
      ArrayList<ResourceNode> directSharedWithMe = new ResourceFetcher(request.getConnection(), item, null, true, false, null).fetchResources();
      // Shared items with no parents come back with the SharedWithMe marker as their parent (see
      // onRow). They attach under the SharedWithMe node, or directly under the root when the root
      // itself is that marker.
      resourceTree.attachAll(directSharedWithMe);
    }
    
    // Entry paths are built from the trimmed path as prefix. For example, path 'A' and child
    // 'b.txt' give 'A/b.txt', matching what ensureNodeInfo compares against.
    resourceTree.toStorageNodes(resourceTree.getRoot(), path, storageNodes);
    
    return storageNodes;
  }

  /**
   * Returns node unchanged when it already has an internal id and, if includeParents is set, a
   * Parents property. For the empty path it builds a directory entry for the resolved root. Any
   * other path is found by listing its parent folder one level deep and matching the trimmed path;
   * no match throws not-found.
   */
  protected FileEntry ensureNodeInfo(FileEntry node, boolean includeParents) throws RSBException
  {
    if(!StringUtil.isNullOrEmpty(node.getProperty("GoogleDriveInternalId"))
        && (!includeParents || !StringUtil.isNullOrEmpty(node.getProperty("Parents"))))
      return node;
    
    QueryExecutor2.debugLog("Updating StorageNode's extra info by listing resources. GoogleDriveStorageSource.GOOGLE_DRIVE_INTERNAL_ID or GoogleDriveResources.PARENTS_EXTRA_INFO is missing. Ensure that you are using StorageNode(Storage storageSourceType, String absolutePath, Hashtable extraInfo) as the StorageNode's constructor.");
    
    if(node.getPath().length() == 0)
    {
      // root
      resolveFolder();
      FileEntry root = new FileEntry(request.getDriverType(), "");
      root.setProperty("GoogleDriveInternalId", folderId);
      root.setProperty("Parents", "");
      root.setType(FileEntry.EntryType.DIRECTORY);
      return root;
    }
    
    // list contents of parent folder
    String parentPath = parentPath(node.getPath());
    String normalizedPath = normalizePath(node.getPath()); 
    EntryCollector children = listFolder(parentPath, 0);
    for(FileEntry child : children)
    {
      if(StringUtil.areEqual(child.getPath(), normalizedPath))
      {
        return child;
      }
    }
    
    throw ExceptionHelper.notFound(node.getPath(), (Exception) null);
  }

  /**
   * Requests only the named fields of one file. The single JSON object arrives as the first item
   * of fetchAllPages.
   */
  protected RSBItem getFile(String fileId, String fields) throws RSBException
  {
    String query = "/files/" + fileId + "?fields=" + fields + "&supportsAllDrives=true";
    return fetchAllPages(query, "/json").get(0);
  }

  
  /**
   * Each shared drive becomes a folder node whose only parent is parentFolder, so it sits directly
   * under the tree root.
   */
  private ArrayList<ResourceNode> listDrives(String parentFolder) throws RSBException
  {
    ArrayList<RSBItem> drives = fetchAllPages("/drives?pageSize=100", "/json/drives");
    ArrayList<ResourceNode> sharedDrives = new ArrayList<ResourceNode>();
    for(RSBItem drive : drives)
    {
      sharedDrives.add(new ResourceNode(drive.getAttr("Id"), drive.getAttr("Name"), new String[]{ parentFolder }));
    }
    return sharedDrives;
  }
  
  /**
   * Only the first path segment is compared, ignoring case; for example, 'Team/Docs' matches a
   * drive named 'team'. Returns null for an empty path or when no drive matches.
   */
  private String findDriveIdForPath(String path, List<ResourceNode> drives)
  {
    if(StringUtil.isNullOrEmpty(path)) return null;
    
    String driveName = StringUtil.split(path, "/")[0];
    for(ResourceNode drive : drives)
    {
      if(StringUtil.equalsIgnoreCase(driveName, drive.getResourceName()))
         return drive.getResourceId();
    }
    
    return null;
  }
  
  /**
   * Repeats the request until a page has no nextPageToken or returns no items. The token is read
   * from the first item's nextPageToken attribute, which the reader is configured to fill from
   * /json/nextPageToken. Every page's items are gathered into one list.
   */
  private ArrayList<RSBItem> fetchAllPages(String query, String xpathResult) throws RSBException
  {
    HttpRequestSettings settings = RequestFactory.create(request.getConnection(), query, item);
    String baseQuery = RequestFactory.baseUrl(item) + query;
    
    Hashtable xpathNextPageToken = new Hashtable();
    xpathNextPageToken.put("/json/nextPageToken", "nextPageToken");
    
    ArrayList<RSBItem> resultPage, allPages = new ArrayList<RSBItem>();
    String nextPageToken = null;
    do
    {
      // The token joins with '&' when the query already has parameters and with '?' otherwise. For
      // example, '/drives?pageSize=100' becomes '...?pageSize=100&pageToken=T' on the second pass.
      settings.setUrl(nextPageToken == null ? baseQuery : baseQuery + (baseQuery.contains("?") ? '&' : '?') + "pageToken=" + nextPageToken);
      JsonPageReader reader = new JsonPageReader(context);
      reader.configure(xpathNextPageToken, xpathResult, true);
      currentTask = new HttpTask(settings, reader);
      currentTask.execute();
      
      resultPage = reader.getResults();
      allPages.addAll(resultPage);
      
      nextPageToken = resultPage.size() > 0 ? resultPage.get(0).getAttr("nextPageToken") : null;
    } while(nextPageToken != null);
    
    return allPages;
  }
  
  /* utils */
  
  private String parentPath(String path)
  {
    // Drops one trailing slash, then everything from the last slash on. For example, 'A/B/c.txt'
    // gives 'A/B', and a top-level 'c.txt' gives the empty root path.
    if(path.endsWith("/")) path = path.substring(0, path.length() - 1);
    String parentPath = "";
    if(path.contains("/")) parentPath = path.substring(0, path.lastIndexOf("/"));
    return parentPath;
  }
  
  /**
   * Removes at most one leading and one trailing slash and keeps inner slashes, so '/A/B/' becomes
   * 'A/B'.
   */
  private String normalizePath(String path)
  {
    if(path.endsWith("/")) path = path.substring(0, path.length() - 1);
    if(path.startsWith("/")) path = path.substring(1);
    return path;
  }
  
  protected void pause()
  {
    // Does nothing before any request has been started.
    if(currentTask != null) currentTask.pause();
  }
  
  protected void resume()
  {
    if(currentTask != null) currentTask.resume();
  }
  
  /**
   * Decides whether shared drives and the SharedWithMe node are added and which corpus the folder
   * query uses.
   */
  static enum FolderScope
  {
    USER,
    SHARED_WITH_ME,
    SHARED_DRIVE,
    UNKNOWN
  }
  
  /**
   * resolvePath returns a second tree built on the same node objects, so pruning through it also
   * changes the nodes of the original tree.
   */
  class ResourceTree
  {
    private final ResourceNode root;
  
    public ResourceTree(ResourceNode root)
    {
      this.root = root;
    }
    
    public ResourceTree(String rootFolder, ArrayList<ResourceNode> sharedDrives)
    {
      // The root gets -1 as modified time and null parent ids; it only anchors the tree.
      root = new ResourceNode(rootFolder, "root", -1);
      if(sharedDrives != null)
        root.addChildren(sharedDrives);
    }
   
    /**
     * Walks breadth-first from the root and its current children. Each resource that names a
     * queued node as parent is queued in turn and added through addNodeUnder. Folders therefore
     * attach level by level no matter what order the fetch returned them in.
     */
    public void attachNodes(ArrayList<ResourceNode> resourcesToAttach)
    {
      Vector<ResourceNode> queue = new Vector<ResourceNode>();
      queue.add(root);
      queue.addAll(root.getChildren());
      while (queue.size() > 0)
      {
        ResourceNode node = queue.remove(0);
        for (ResourceNode resource : resourcesToAttach)
        {
          if (StringUtil.contains(resource.getParentIds(), node.getResourceId()))
          {
            queue.add(resource);
            addNodeUnder(root, resource.getResourceId(), resource.getResourceName(), resource.isFile(), resource.getModifiedTime(), resource.getCreatedTime(), resource.getParentIds());
          }
        }
      }
    }
  
    /**
     * Makes a single pass. A resource goes under every node already in the tree whose id is among
     * its parents; if no such node exists, the resource is dropped.
     */
    public void attachAll(ArrayList<ResourceNode> resourcesToAttach)
    {
      for(ResourceNode resource : resourcesToAttach)
      {
        addNodeUnder(root, resource.getResourceId(), resource.getResourceName(), resource.isFile(), resource.getModifiedTime(), resource.getCreatedTime(), resource.getParentIds());
      }
    }
    
    /**
     * Searches the whole subtree and adds a new ResourceNode under every node whose id appears in
     * parentIds, so an item with several parents appears in several places.
     */
    private void addNodeUnder(ResourceNode parent, String child, String name, boolean isFile, long modifiedTime, long createdTime, String[] parentIds)
    {
      if (StringUtil.contains(parentIds, parent.getResourceId()))
      {
        parent.addChild(new ResourceNode(child, name, isFile, parentIds, modifiedTime, createdTime));
      }
      
      for (ResourceNode aChild : parent.getChildren())
      {
        addNodeUnder(aChild, child, name, isFile, modifiedTime, createdTime, parentIds);
      }
    }
      
    /**
     * Returns the ids of the nodes down to depth maxDepth, or of all nodes for -1. For example,
     * maxDepth 1 gives the root and its direct children; these ids become the parent ids of the
     * file query.
     */
    public ArrayList<String> listNames(int maxDepth)
    {
      ArrayList<String> list = new ArrayList<String>();
      collectNames(root, list, 0, maxDepth);
      return list;
    }
  
    private void collectNames(ResourceNode root, ArrayList<String> queue, int currentDepth, int maxDepth)
    {
      boolean isValidLeaf = maxDepth != -1 && currentDepth > maxDepth ? false : true;
      if(!isValidLeaf)
         return;
  
      queue.add(root.getResourceId());
      for (ResourceNode node : root.getChildren())
        collectNames(node, queue, currentDepth + 1, maxDepth);
    }
  
    /**
     * Compares resource ids, not display names, across the whole tree. It is called with the
     * SharedWithMe marker id.
     */
    public boolean containsName(String name)
    {
      return hasName(root, name);
    }
  
    private boolean hasName(ResourceNode root, String name)
    {
      boolean result = root.getResourceId().equals(name);
      for (ResourceNode node : root.getChildren())
        result |= hasName(node, name);
      return result;
    }
    
    /**
     * Prunes the found subtree in place so that nodes deeper than maxDepth have no children. With
     * maxDepth 0, the resolved folder keeps only its direct subfolders.
     */
    public ResourceTree resolvePath(String path, int maxDepth)
    {
      ResourceTree root = findNode(path);
      if(root != null)
        clearBelowDepth(root.root, 0, maxDepth);
      return root;
    }
    
    /**
     * Descends one path segment per step, taking the first child whose name equals the segment.
     * The result is null when a segment has no match, and an empty path yields a tree on this
     * root. Example: 'A/B' moves from root to A to B and returns a tree rooted at B.
     */
    private ResourceTree findNode(String path)
    {
      ResourceTree foundTree = null;
      String[] splat = StringUtil.split(path, "/");
      int c = 0;
      Vector<ResourceNode> q = new Vector<ResourceNode>();
      q.add(this.root);
      outer:while(q.size() > 0)
      {
        ResourceNode root = q.remove(0);
        if(c == splat.length || StringUtil.isNullOrEmpty(path))
        {
          foundTree = new ResourceTree(root);
          break;
        }
        
        for (ResourceNode child : root.getChildren())
        {
          if (StringUtil.areEqual(child.getResourceName(), splat[c]))
          {
            q.add(child);
            c++;
            continue outer;
          }
        }
      }
      return foundTree;
    }
    
    /**
     * Nodes deeper than maxDepth lose their children, and -1 disables pruning. Depth 0 is the
     * resolved root, so with maxDepth 1 the grandchildren stay but their own children are dropped.
     */
    private void clearBelowDepth(ResourceNode root, int currentDepth, int maxDepth)
    {
      boolean isInvalidLeaf = maxDepth != -1 && currentDepth > maxDepth ? true : false;
      if(isInvalidLeaf)
      {
        root.clearChildren();
        return;
      }
      
      for (ResourceNode node : root.getChildren())
        clearBelowDepth(node, currentDepth + 1, maxDepth);
    }
    
    /**
     * Depth-first traversal: each child becomes a FileEntry carrying its internal id and
     * comma-joined parent ids as properties. Folders recurse with the extended path, so the list
     * order is parent before contents.
     */
    public void toStorageNodes(ResourceNode root, String rootPath, ArrayList<FileEntry> list) {
      for (ResourceNode child : root.getChildren()) {

        String path = StringUtil.isNullOrEmpty(rootPath) ? child.getResourceName() : rootPath + "/" + child.getResourceName();
        FileEntry node = new FileEntry(DriverTypes.GOOGLE_DRIVE, path, child.getResourceName(), child.isFile(), -1, child.getModifiedTime());
        node.setProperty("GoogleDriveInternalId", child.getResourceId());
        node.setProperty("Parents", StringUtil.join(",", child.getParentIds()));
        list.add(node);

        if (!child.isFile())
          toStorageNodes(child, path, list);
      }
    }

    public ResourceNode getRoot()
    {
      return this.root;
    }
  }
  
  /**
   * clearChildren swaps in a new list rather than emptying the old one, so a list obtained earlier
   * from getChildren keeps its old contents.
   */
  class ResourceNode
  {

    private final String resourceId;
    private final String resourceName;
    /**
     * Null for the tree root. Fetched nodes get it through setParentIds after construction,
     * because onRow parses the parents after building the node.
     */
    private String[] parentIds;
    private long modifiedTime = -1;
    private long createdTime = -1;
    private List<ResourceNode> children;
    private final boolean file;

    public ResourceNode(String resourceId, String resourceName, long modifiedTime)
    {
      children = new ArrayList<ResourceNode>();
      this.resourceId = resourceId;
      this.resourceName = resourceName;
      this.file = false;
      parentIds = null;
      this.modifiedTime = modifiedTime;
    }
    
    public ResourceNode(String resourceId, String resourceName, String[] parentIds)
    {
      children = new ArrayList<ResourceNode>();
      this.resourceId = resourceId;
      this.resourceName = resourceName;
      this.file = false;
      this.parentIds = parentIds;
    }

    public ResourceNode(String resourceId, String resourceName, boolean isFile, String[] parentFolders, long modifiedTime, long createdTime)
    {
      children = new ArrayList<ResourceNode>();
      this.resourceId = resourceId;
      this.resourceName = resourceName;
      this.file = isFile;
      this.parentIds = parentFolders;
      this.modifiedTime = modifiedTime;
      this.createdTime = createdTime;
    }
    
    public void addChild(ResourceNode child)
    {
      children.add(child);
    }
    public void addChildren(ArrayList<ResourceNode> children)
    {
      this.children.addAll(children);
    }
    public List<ResourceNode> getChildren()
    {
      return children;
    }
    public void clearChildren()
    {
      this.children = new ArrayList<ResourceNode>();
    }
    public String[] getParentIds()
    {
      return parentIds;
    }

    public void setParentIds(String[] parentIds)
    {
      this.parentIds = parentIds;
    }

    public String getResourceId()
    {
      return resourceId;
    }

    public String getResourceName()
    {
      return resourceName;
    }

    public boolean isFile()
    {
      return file;
    }

    public long getModifiedTime()
    {
      return modifiedTime;
    }

    public long getCreatedTime()
    {
      return createdTime;
    }
  }
  
  /*
   * Fetches all resources that are children of the given parentIds.
   * Without parentIds, fetches the files shared with me or else all folders.
   * */
  class ResourceFetcher implements TransferListener
  {
    private final ConnectionConfig context;
    private final RSBItem item;
    private final ArrayList<ResourceNode> results = new ArrayList<ResourceNode>();
    /**
     * Counts tasks that finished or failed. fetchResources waits until it reaches the number of
     * queries.
     */
    private AtomicInteger completed = new AtomicInteger(0);
    /**
     * Keeps only the latest task error; it is thrown once all tasks have reported.
     */
    private Exception error = null;
    private final ArrayList<String> parentIds;
    private final boolean sharedWithMeOnly;
    private final boolean allDrives;
    private final String driveId;
    
    public ResourceFetcher(ConnectionConfig context, RSBItem item, ArrayList<String> parentIds, boolean sharedWithMeOnly, boolean allDrives, String driveId)
    {
      this.context = context;
      this.item = item;
      this.parentIds = parentIds;
      this.sharedWithMeOnly = sharedWithMeOnly;
      this.allDrives = allDrives;
      this.driveId = driveId;
    }
    
    /**
     * Builds one query per batch of parent ids, or a single query for shared items or for all
     * folders. Each query is submitted as a PageFetchTask to a pool sized by MaxThreads, with 5 as
     * the fallback. The method then waits in short intervals until every task has reported.
     */
    public ArrayList<ResourceNode> fetchResources() throws RSBException
    {
      ArrayList<String> queries  = new ArrayList<String>();
      if(parentIds != null && parentIds.size() > 0) 
      {
        /*
         * Split in blocks of 50 IDs
         */
        final int numFolders = 50;
        // Example: 120 parent ids give three queries covering 50, 50 and 20 ids. A batch holding
        // only the SharedWithMe marker yields no query.
        for(int c = 0; c < parentIds.size(); c += numFolders)
        {
          StringBuilder queryString = new StringBuilder();
          for(int x = c; x < c + numFolders && x < parentIds.size(); x++) 
          {
            if(StringUtil.areEqual(parentIds.get(x), "SharedWithMe"))
              continue;
            if(queryString.length() > 0)
              queryString.append(" or ");
            queryString.append("'").append(parentIds.get(x)).append("' in parents");
          }
          if(queryString.length() > 0)
            queries.add("trashed=false AND mimeType!='application/vnd.google-apps.folder' AND (" + queryString + ")");
        }
      }
      else if(sharedWithMeOnly)
        queries.add("trashed=false AND mimeType!='application/vnd.google-apps.folder' AND sharedWithMe=true");
      else
        queries.add("trashed=false AND mimeType='application/vnd.google-apps.folder'");
      
      TaskPool pool = new TaskPool(this, StringUtil.toInt(item.getAttr("MaxThreads"), 5));
      int total;
      
      try 
      {
        total = queries.size();
        // 'drive' is used when a drive id narrows an all-drives search, 'allDrives' when there is
        // none, and 'user' when all-drives searching is off.
        String corpora = allDrives ? (StringUtil.isNullOrEmpty(driveId) ? "allDrives" : "drive") : "user";
        for(int x = 0; x < queries.size(); x++)
        {
          pool.submit(new PageFetchTask(this.context, x, queries.get(x), item, results, corpora, driveId));
        }
        
        // completed is raised by both onItemDone and onItemError, so a failed task still lets this
        // wait end.
        do
        {
          StringUtil.waitOn(new Object(), 20);
        } while(completed.get() < total);
        
        if(error != null)
          throw ExceptionHelper.asRsbExceptionDefault((Throwable) error);
      } 
      finally 
      {
        // The pool is shut down even when an error is rethrown.
        pool.shutdown();
      }
      
      return results;
    }

    
    @Override
    public void onStart(StatementMarker statement) { }

    @Override
    public void onStop(StatementMarker statement) { }

    @Override
    public void onPause(StatementMarker statement) { }

    @Override
    public void onItem(StatementMarker statement, Visitable task) { }

    @Override
    public void onItemDone(StatementMarker statement, Visitable task)
    {
      completed.incrementAndGet(); 
    }

    /**
     * Counting the failure as completion lets the wait in fetchResources end. A later error
     * overwrites an earlier one.
     */
    @Override
    public void onItemError(StatementMarker statement, Visitable task, Exception error)
    {
      completed.incrementAndGet();
      this.error = error;
    }
    
    @Override
    public void onMessage(String info) { }

    /**
     * Runs one query, follows nextPageToken pages, and turns each JSON row into a ResourceNode
     * through onRow.
     */
    class PageFetchTask implements RowHandler, Visitable 
    {
      private final int index;
      private final String query;
      private final RSBItem item;
      private final ArrayList<ResourceNode> results;
      private final String corpora;
      private final String driveId;
      private final ConnectionConfig context;
      
      public PageFetchTask(ConnectionConfig context, int index, String query, RSBItem item, ArrayList<ResourceNode> results, String corpora, String driveId) throws RSBException
      {
        super();
        this.context = context;
        this.index = index;
        this.query = query;
        this.results = results;
        this.corpora = corpora;
        this.driveId = driveId;
        
        // Each task gets a fresh item from ItemFactory, filled from the caller's item, instead of
        // holding the caller's item.
        this.item = ItemFactory.create();
        StringUtil.copyAttrs(item, this.item, false);
      }
      
      @Override
      public void accept(StatementMarker statement) throws Exception
      {
        // Requests only the fields onRow reads plus nextPageToken, up to 1000 files per page.
        // corpora and the optional driveId decide which drives are searched.
        ArrayList<ParamPair> params = new ArrayList<ParamPair>();
        params.add(new ParamPair("supportsAllDrives", "true"));
        params.add(new ParamPair("corpora", corpora));
        params.add(new ParamPair("fields", "files(id,name,parents,shared,modifiedTime,createdTime,mimeType),nextPageToken"));
        params.add(new ParamPair("pageSize", "1000"));
        params.add(new ParamPair("includeItemsFromAllDrives", "true"));
        params.add(new ParamPair("q", query));
        if(!StringUtil.isNullOrEmpty(driveId))
          params.add(new ParamPair("driveId", driveId));
        
        String q = "/files" + ConfigParser.buildQueryString(params);
        HttpRequestSettings settings = RequestFactory.create(this.context, q, item);
        String baseQuery = RequestFactory.baseUrl(item) + q;
        
        String nextPageToken = null;
        do
        {
          // The first page uses the URL set by RequestFactory. Later pages append the URL-encoded
          // token with '&', because baseQuery already carries a query string.
          if(nextPageToken != null)
            settings.setUrl(baseQuery + "&pageToken=" + StringUtil.urlEncode(nextPageToken));

          // A new context and reader are made for each page. With setKeepItems(false) and this
          // task as row handler, rows are passed to onRow instead of being collected.
          RSBContext context = new ContextFactory().createContext();
          JsonPageReader reader = new JsonPageReader(context);
          reader.setItemPath("/json/files");
          reader.setNextLinkPath("/json/nextPageToken");
          reader.setKeepItems(false);
          reader.setRowHandler(this);
          
          HttpTask fetchTask = new HttpTask(settings, reader); 
          fetchTask.execute();
          nextPageToken = reader.getNextPageToken();
          reader.close();
        } while(!StringUtil.isNullOrEmpty(nextPageToken));
      }
      
      @Override
      public void onRow(RSBContext context) throws RSBException
      {
        RSBItem outputItem = context.getOutputItem();
        long modifiedTime = !StringUtil.isNullOrEmpty(outputItem.getAttr("modifiedTime")) ? Clock.parse(outputItem.getAttr("modifiedTime")).getTimeInMillis() : -1;
        long createdTime = !StringUtil.isNullOrEmpty(outputItem.getAttr("createdTime")) ? Clock.parse(outputItem.getAttr("createdTime")).getTimeInMillis() : -1;
        
        ResourceNode singleFile = new ResourceNode(outputItem.getAttr("id"), outputItem.getAttr("name"), StringUtil.areEqual(outputItem.getAttr("mimeType"), "application/vnd.google-apps.folder") ? false : true, null, modifiedTime, createdTime);
        
        boolean sharedWithMe = StringUtil.toBoolean(outputItem.getAttr("shared"), false);
        int parentCount = outputItem.getAttrCount("parents");
        String[] parents = new String[0];
        if(parentCount == 0 && sharedWithMe == true)
          parents = new String[]{"SharedWithMe"};
        else if(parentCount > 0)
        {
          parents = new String[parentCount];
          for(int c = 0; c < parentCount; c++)
            parents[c] = outputItem.getAttr("parents", c);
        }
        
        singleFile.setParentIds(parents);
        // Tasks add to the shared results list from pool threads, holding its lock.
        synchronized(results)
        {
          results.add(singleFile);
        }
        outputItem.clearAttrs(null);
      }
      
      @Override
      public String getName() { return "GetGoogleDriveResources-" + index; }
    }
  }
}
