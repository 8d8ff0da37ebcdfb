/*
 * Deletes the one file named by the file input, after mapping it to a local path, then sets the
 * absolute path as output and pushes one item that reports the delete.
 */
package NorvaNo;

import java.io.File;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * Deletes a file (FILEOPS DELETE): the file input, mapped like the other file operations.
 * A file that is not there is an error unless the force input is true.
 */
public class FileDeleteOperation implements RSBOperation
{
    @Override
    public String info()
    {
        return "<rsb:info desc='Deletes a file.'>"
            + "<ns prefix='file' name='http://www.rssbus.com/ns?FileOps/2.0'/>"
            + "<input name=file desc='The name of the file to delete.' required=true/>"
            + "<input name=force desc='If true, a missing file is not an error.' values='true,false' default='false'/>"
            + "<output name=file desc='The full path of the deleted file.'/>"
            + "</rsb:info>";
    }

    @Override
    public void exec(RSBContext context) throws RSBException
    {
        String name = context.getInput("file");
        if (StringUtil.isNullOrEmpty(name))
        {
            throw new RSBException("file", "The file input is required.");
        }
        String file = context.mapPath(name);
        // The existence and folder checks run on the path with its file prefix stripped, while the
        // messages and deleteFile receive the mapped form.
        File f = new File(StringUtil.stripFilePrefix(file));
        // A folder is refused even when force is true, because this check comes before the
        // existence test.
        if (f.isDirectory())
        {
            throw new RSBException("file", "\"" + file + "\" is a folder, not a file.");
        }
        if (!f.exists())
        {
            // When force is true, a missing file still gets the output and the item, the same as a
            // real delete.
            if (!StringUtil.toBoolean(context.getInput("force"), false))
            {
                throw new RSBException("file", "The file \"" + file + "\" does not exist.");
            }
        }
        else
        {
            StringUtil.deleteFile(file);
        }
        // getAbsolutePath resolves a relative mapped path against the working directory.
        context.setOutput("file", f.getAbsolutePath());
        context.pushItem("File delete.", "File \"" + file + "\" was deleted.");
    }
}
