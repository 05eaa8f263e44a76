package unnamed;

import java.io.File;
import java.io.Serializable;

/**
 * One recording: its path, its bookmarks as comma-separated seconds ("3,10,25,") and the row id
 * that RecordingRepository gave it (-1 until it is saved). Two of the same path are equal.
 */
public class RecordedFile implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long id = -1;
    private String path;
    private String bookmarks;

    public RecordedFile(File file)
    {
        this.path = file.getPath();
    }

    public File getFile()
    {
        return new File(path);
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getBookmarks()
    {
        return bookmarks;
    }

    public void setBookmarks(String bookmarks)
    {
        this.bookmarks = bookmarks;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    // A copy handed on through an intent is the same recording: the path tells them apart
    @Override
    public boolean equals(Object other)
    {
        return other instanceof RecordedFile && path.equals(((RecordedFile) other).path);
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }
}
