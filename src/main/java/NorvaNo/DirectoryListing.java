/*
 * Lists the entries under a file system location and expands archives found there into nested
 * entry collections, reading archives inside archives through temporary extraction. collectEntries
 * handles a directory's children, while listNested resumes inside an archive, either at its root
 * or by walking the remaining path segments. Both end in listDirectory or listPathSegments, which
 * recurse for each inner archive. maxDepth, fixed at construction, bounds every recursion, and
 * each reader and temporary work directory is closed and deleted in a finally block once its level
 * is done.
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;

import rssbus.RSBException;

class DirectoryListing extends ArchiveListing {
    private EntryCollector entries;
    private final int maxDepth;

    public DirectoryListing(Result2 fileSystem, QueryExecutor2 context, ExecuteRequest parameters) throws RSBException {
        super(fileSystem, context, parameters);
        entries = PathNormalizer.create(context);
        boolean recursive = StringUtil.toBoolean(context.getAttr("IncludeSubdirectories"), false);
        // Without IncludeSubdirectories the depth limit is 0; with it, DirectoryRetrievalDepth
        // applies, and its default -1 means no limit.
        maxDepth = (!recursive) ? 0 : StringUtil.toInt(context.getAttr("DirectoryRetrievalDepth"), -1);
    }

    @Override
    protected void collectEntries(FileEntry parent) throws RSBException {
        EntryCollector children = source.listEntries(parent);
        if (children.size() == 0) {
            entries = children;
            return;
        }
        entries = PathNormalizer.create();
        for (int i = 0; i < children.size(); i++) {
            FileEntry child = (FileEntry) children.get(i);
            entries.add(child);
            ArchiveType childType = detectType(child.getName());
            // Only children flagged as directories whose name has a known archive type are
            // expanded; all others stay as the plain entries just added.
            if (!child.isDirectory() || childType == ArchiveType.UNKNOWN) {
                continue;
            }

            // Depth counts from the parent's path plus one, and the child stays unexpanded once it
            // passes maxDepth, unless maxDepth is -1.
            int childDepth = PathNormalizer.depth(parent.getPath(), child) + 1;
            if (childDepth > maxDepth && maxDepth != -1) {
                continue;
            }

            String targetPath = child.getPath();
            try {
                //extract the archive into a temporary file
                if (extractArchives) {
                    // When extracting, the archive is written under the temp directory by a
                    // unique id and its name, and that copy is deleted in the finally block.
                    targetPath = StringUtil.joinPath(StringUtil.tempDir(), StringUtil.newId() + "_" + child.getName());
                    Stream stream = null;
                    try {
                        stream = new FileDataSink(targetPath, false);
                        archiveHandler.open(stream);
                        source.addEntry((FileEntry)child.clone());
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                }
                // Archive contents go into their own collection, which is added to entries as one
                // item after the child itself.
                EntryCollector directory = PathNormalizer.create(fileSystem);
                listDirectory(child.getPath(), childType, targetPath, directory, childDepth);
                entries.add(directory);
            } catch (Exception e) {
                throw ExceptionHelper.asRsbExceptionDefault(e);
            } finally {
                //delete file
                if (extractArchives) {
                    // Runs on success and failure alike, so the extracted copy is removed even
                    // when listing throws.
                    StringUtil.deleteFile(targetPath);
                }
            }
        }
    }

    @Override
    protected void listNested(FileEntry parent, ArchiveType type, String targetPath, String[] path, int pathIdx, String parentPath) throws RSBException {
        // Once every path segment is used up, the whole archive is listed from depth 0; otherwise
        // listPathSegments keeps matching the remaining segments inside it.
        if (pathIdx == path.length) {
            listDirectory(parent.getPath(), type, targetPath, entries, 0);
        } else {
            listPathSegments(type, targetPath, path, pathIdx, entries, parentPath, 0);
        }
    }

    public EntryCollector getEntries() {
        return entries;
    }

    private void listDirectory(String parentPath, ArchiveType type, String targetPath, EntryCollector directory, int depth) throws RSBException {
        // Any negative maxDepth disables this check.
        if (maxDepth >= 0 && depth > maxDepth) {
            return;
        }
        ArchiveReader reader = detectArchive(targetPath, type);
        String wipTempDir = StringUtil.joinPath(StringUtil.tempDir(), StringUtil.newId());
        try {
            reader.open();
            for (int i = 0; i < reader.entryCount(); i++) {
                String entryPath = reader.entryName(i);
                String fileUrl = joinEntry(parentPath, entryPath);
                // An entry's depth adds its segment count minus one, e.g. depth 1 and entry
                // a/b/c.txt give 1 + 3 - 1 = 3.
                int maxDepthHere = depth + StringUtil.split(entryPath, true, File.separator).length - 1;
                if (maxDepth < 0 || maxDepthHere <= maxDepth) {
                    ArchiveType it = detectType(entryPath);
                    String fileName = baseName(entryPath);
                    if (it != ArchiveType.UNKNOWN) {
                        //Archive is entry in an archive
                        String entryTempDir = StringUtil.joinPath(wipTempDir, entryPath);
                        // Entries whose extraction path would resolve outside the work directory,
                        // such as names with ../, are skipped.
                        if (!isWithinDir(wipTempDir, entryTempDir)) {
                            continue;
                        }
                        reader.setTarget(wipTempDir);
                        reader.select(entryPath);
                        // A GZIP holds a single stream, so its inner archive is not listed by
                        // itself: its contents appear under the GZIP's own URL at the same depth,
                        // while other archive types list the inner archive and go one level
                        // deeper.
                        if (type == ArchiveType.GZIP) {//Allow to omit zip file in url path
                            fileUrl = parentPath;
                        } else {
                            directory.add(new FileEntry(this.fileSystem.getFileSystem(), fileUrl, fileName, !entryPath.endsWith(File.separator)));
                        }
                        listDirectory(fileUrl, it, entryTempDir, directory, type == ArchiveType.GZIP ? maxDepthHere : maxDepthHere + 1);
                    } else if (type != ArchiveType.GZIP) {
                        //Regular file in an archive
                        directory.add(new FileEntry(this.fileSystem.getFileSystem(), fileUrl, fileName, !entryPath.endsWith(File.separator)));
                    }
                }
            }
        } catch (Exception e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        } finally {
            reader.close();
            // Deleting the work directory after the recursive calls return removes every inner
            // archive extracted at this level.
            StringUtil.deleteDirectory(wipTempDir);
        }
    }

    //Assumes path is an archive, go through contents of archive and search for item in path
    private void listPathSegments(ArchiveType type, String targetPath, String[] paths, int pathIdx, EntryCollector directory, String parentPath, int depth) throws RSBException {
        // isRoot becomes true once pathIdx has gone past the last segment; from then on every
        // entry is included and the depth limit applies.
        boolean isRoot = pathIdx > paths.length;
        if (isRoot && maxDepth >= 0 && depth > maxDepth) {
            return;
        }
        ArchiveReader reader = detectArchive(targetPath, type);
        String wipTempDir = StringUtil.joinPath(StringUtil.tempDir(), StringUtil.newId());
        try {
            reader.open();
            if (type != ArchiveType.GZIP) {
                int idx = pathIdx;
                boolean isDir = false;
                StringBuilder entryPathBuilder = new StringBuilder();
                // Joins segments from pathIdx up to and including the first one naming an archive:
                // with docs, inner.zip, x and a / separator the prefix is docs/inner.zip and idx
                // ends at 2, while docs, img with no archive becomes docs/img/ through the
                // separator added below, so only entries inside that folder match.
                for (; idx < paths.length; idx++) {
                    if (entryPathBuilder.length() > 0)
                    {
                        entryPathBuilder.append(File.separator);
                    }
                    entryPathBuilder.append(paths[idx]);//append next path segment
                    ArchiveType type2 = detectType(paths[idx]);
                    if (type2 != ArchiveType.UNKNOWN) {
                        isDir = true;
                        idx++;
                        break;
                    }
                }
                if (!isDir) {
                    entryPathBuilder.append(File.separator);
                }
                for (int i = 0; i < reader.entryCount(); i++) {
                    String entryPath = reader.entryName(i);
                    boolean include = isRoot || entryPath.startsWith(entryPathBuilder.toString());
                    if (!include) {
                        continue;
                    }
                    String fileUrl = joinEntry(parentPath, entryPath);
                    // Depth counts only the segments after the matched prefix and never drops
                    // below 0.
                    int maxDepthHere = Math.max(0,
                            depth + StringUtil.split(entryPath.substring(entryPathBuilder.length()), true, File.separator).length - 1);
                    if (maxDepth < 0 || maxDepthHere <= maxDepth) {
                        ArchiveType type2 = detectType(entryPath);
                        String fileName = baseName(entryPath);
                        if (type2 != ArchiveType.UNKNOWN) {
                            //Archive is entry in an archive
                            if (idx >= paths.length && !isDir && type2 != ArchiveType.GZIP) {
                                directory.add(new FileEntry(this.fileSystem.getFileSystem(), fileUrl, fileName, !entryPath.endsWith(File.separator)));
                                maxDepthHere++;
                            }
                            String entryTempDir = StringUtil.joinPath(wipTempDir, entryPath);
                            if (!isWithinDir(wipTempDir, entryTempDir)) {
                                continue;
                            }
                            reader.setTarget(wipTempDir);
                            reader.select(entryPath);
                            listPathSegments(type2, entryTempDir, paths, idx + 1, directory, fileUrl, maxDepthHere);
                        } else if (!entryPath.equalsIgnoreCase(entryPathBuilder.toString())) {
                            //Regular file in an archive
                            directory.add(new FileEntry(this.fileSystem.getFileSystem(), fileUrl, fileName, !entryPath.endsWith(File.separator)));
                        }
                    }
                }
            } else {//Only give first entry (GZIP assumes only one file inside of archive)
                // Only the first entry is read because a GZIP is taken to hold one file; an inner
                // archive is followed with the same path position, parent URL and depth.
                String entryPath = reader.entryName(0);
                ArchiveType type2 = detectType(entryPath);
                if (type2 != ArchiveType.UNKNOWN) {
                    String entryTempDir = StringUtil.joinPath(wipTempDir, entryPath);
                    if (isWithinDir(wipTempDir, entryTempDir)) {
                        reader.setTarget(wipTempDir);
                        reader.select(entryPath);
                        listPathSegments(type2, entryTempDir, paths, pathIdx, directory, parentPath, depth);
                    }
                } else if (isRoot) {
                    // A plain GZIP at the root yields one entry for parentPath, named after its
                    // last segment split on / when archives are extracted and on the platform
                    // separator otherwise.
                    directory.add(
                            new FileEntry(this.fileSystem.getFileSystem(), parentPath,
                                    baseName(parentPath, this.extractArchives ? "/" : File.separator),
                                    true)
                    );
                }
            }
        } catch (Exception e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        } finally {
            reader.close();
            StringUtil.deleteDirectory(wipTempDir);
        }
    }

    private static String baseName(String path) {
        return baseName(path, File.separator);
    }

    private static boolean isWithinDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The base gets a trailing separator so a sibling such as /tmp/ab does not pass as being
        // inside /tmp/a.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private static String baseName(String path, String separator) {
        // Returns the last element StringUtil.split produces for the path.
        String[] names = StringUtil.split(path, true, separator);
        return names[names.length - 1];
    }
}
