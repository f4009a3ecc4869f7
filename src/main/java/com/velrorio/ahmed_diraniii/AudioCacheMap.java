package com.velrorio.ahmed_diraniii;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by uri. Methods are synchronized: the helper services
 * read and write maps on their own threads.
 */
public class AudioCacheMap
{
    /** Told when a file that a merge left unused has been deleted, or could not be. */
    public interface FileDeleteListener
    {
        void onDeleteResult(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheStatusListener statusListener;
    FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem.CacheState state)
    {
        CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    /**
     * Folds other into this map; other's items win. A downloaded file of this map that the winning
     * item no longer names is deleted, and the delete listener is told.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> others;
        synchronized (other)
        {
            others = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet())
        {
            final String uri = entry.getKey();
            CacheItem old;
            synchronized (this)
            {
                old = items.put(uri, entry.getValue().copy());
            }
            if (old != null && old.downloaded && old.fileName.length() > 0 && !old.fileName.equals(entry.getValue().fileName))
            {
                final String path = old.fileName;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public void onDeleteResult(boolean success)
                    {
                        if (deleteListener != null)
                            deleteListener.onDeleteResult(uri, path, success);
                    }
                }).execute(path);
            }
        }
    }

    public void setProgress(String uri, int progress)
    {
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = item(uri);
            if (item.progress == progress)
                return;
            item.progress = progress;
            state = item.state;
        }
        changed(uri, state);
    }

    public void setStatus(String uri, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            item(uri).state = state;
        }
        changed(uri, state);
    }

    public void setDownloaded(String uri, boolean downloaded)
    {
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = item(uri);
            if (item.downloaded == downloaded)
                return;
            item.downloaded = downloaded;
            state = item.state;
        }
        changed(uri, state);
    }

    public synchronized void setPath(String uri, String path)
    {
        item(uri).fileName = path;
    }

    public synchronized boolean isInCache(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * The path stored for a uri key. Any other argument is taken as a stored file name: an absolute
     * one is returned as it is, a relative one is resolved in the cache folder. Never null.
     */
    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        if (item != null)
            return item.fileName;
        if (key == null || key.length() == 0)
            return "";
        if (new File(key).isAbsolute())
            return key;
        return new File(getCacheDirectory(), key).getPath();
    }

    /** The same path for the same uri every time: a digest of the uri, with its extension. */
    public String generatePath(String uri)
    {
        StringBuilder name = new StringBuilder();
        try
        {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8")))
                name.append(String.format("%02x", b));
        }
        catch (Exception e)
        {
            name.append(Integer.toHexString(uri.hashCode()));
        }
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0)
            last = last.substring(0, query);
        int dot = last.lastIndexOf('.');
        if (dot >= 0)
            name.append(last.substring(dot));
        return new File(getCacheDirectory(), name.toString()).getPath();
    }

    /** The app's own folder on external storage; no Context is needed to name it. */
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.velrorio.ahmed_diraniii/cache/audio").getPath();
    }

    public synchronized CacheItem.CacheState getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Cache file format: item count, then per item uri, state name, downloaded, file name, progress. */
    synchronized void write(OutputStream out) throws IOException
    {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = data.readInt(); count > 0; count--)
        {
            CacheItem item = map.item(data.readUTF());
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.downloaded = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
        }
        return map;
    }
}
