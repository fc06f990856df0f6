/*
 * Opens a read-only ParcelFileDescriptor for a media Uri. Any scheme other than file goes through
 * the content resolver's asset descriptor, while file or scheme-less Uris are opened from their
 * path. If that yields nothing, the whole Uri string is tried as a file path. Each descriptor is
 * dup'd so the stream or asset descriptor it came from can be closed at once. The static map holds
 * holder entries grouping a Uri, a type string and a descriptor.
 */
package com.pelvaro.media.server;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class UriDescriptorMapper
{

  public static HashMap<String, holder> mapper = new HashMap<String, holder>();

  public static class holder
  {
    public Uri uri;
    public String type;
    public ParcelFileDescriptor fd;
  }


  /**
   * Exceptions are printed, not thrown, and null means every attempt failed. A non-null result is
   * a new descriptor that the caller must close.
   */
  public static ParcelFileDescriptor getdescriptorFromUri(Uri contentUri, Context appContext)
  {

    FileInputStream fis = null;
    ParcelFileDescriptor fd = null;

    String scheme = contentUri.getScheme();

    try
    {
      if (scheme != null && !scheme.equals(ContentResolver.SCHEME_FILE))
      {

        AssetFileDescriptor afd = citrix.android.content.Context.getContentResolver(appContext).openAssetFileDescriptor(contentUri, "r");
        // The dup keeps the returned descriptor valid after afd is closed on the next lines.
        fd = (afd != null) ? ParcelFileDescriptor.dup(afd.getFileDescriptor()) : null;
        if (afd != null)
          afd.close();

      } else
      {
        fis = new FileInputStream(contentUri.getPath());
        fd = ParcelFileDescriptor.dup(fis.getFD());

      }

    } catch (Exception ex)
    {
      ex.printStackTrace();
    } finally
    {
      if (fis != null)
        try
        {
          fis.close();
        } catch (IOException e)
        {
          e.printStackTrace();
        }


    }

    // fall back to treating the whole uri string as a file path
    if (fd == null)
    {
      try
      {
        fis = new FileInputStream(contentUri.toString());
        fd = ParcelFileDescriptor.dup(fis.getFD());
      } catch (Exception e)
      {
        e.printStackTrace();
      } finally
      {
        if (fis != null)
          try
          {
            fis.close();
          } catch (IOException e)
          {
            e.printStackTrace();
          }
      }
    }

    return fd;

  }
}
