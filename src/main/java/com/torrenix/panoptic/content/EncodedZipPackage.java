/*
 * Loads a driver package from a zip file stored in encoded form, decoding the whole file through
 * the app's encryption manager each time an entry is opened.
 */
package com.torrenix.panoptic.content;

import com.torrenix.panoptic.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/*
 * Driver package to be loaded from zip file having content file encoded.
 * */
public class EncodedZipPackage extends ZipPackage {

   private static final String tag = "EncodedZipPackage";

   public EncodedZipPackage( File f ) throws IOException, JSONException {
      mFilename = f.getAbsolutePath();
      mId = getManifest().getString( "id" );
   }

   @Override
   public InputStream open( String filename ) throws IOException {
      InputStream is = App.getEncryptionManager().decode( mFilename );
      ZipInputStream zis = new ZipInputStream( new BufferedInputStream( is ) );
      boolean found = false;
      try {
         // Entries are scanned in order and the stream is returned positioned at the first match,
         // for the caller to read and close; null means no entry has that name.
         for ( ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry() ) {
            if ( filename.equals( ze.getName() ) ) {
               found = true;
               return zis;
            }
         }
         return null;
      } finally {
         // The stream is closed here only when no match was returned, including when reading an
         // entry throws.
         if ( !found ) {
            zis.close();
         }
      }
   }

}
