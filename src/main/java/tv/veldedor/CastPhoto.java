/*
 * Turns a requested image address into a small JPEG data URI. First it checks the address, then
 * looks for a cached thumbnail named by the SHA-256 hex digest of the URL. On a cache miss it
 * downloads the image, following redirects by hand, decodes it with downsampling, shrinks it to at
 * most 160 pixels on the long side and re-encodes it. The new thumbnail is written to the cache,
 * and the directory is then trimmed. The same host rule in checked guards both the first address
 * and every redirect target.
 */
package tv.veldedor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONObject;

final class CastPhoto {
    /**
     * Parsing through the URL constructor makes malformed text throw before any rule runs; a port
     * of -1 means none was given.
     */
    static URL checked(String raw)throws Exception{
        URL url=new URL(raw);
        //Only plain HTTPS addresses on the Wikimedia upload/commons hosts are accepted.
        if(!url.getProtocol().equals("https")||url.getUserInfo()!=null||(url.getPort()!=-1&&url.getPort()!=443)||(!url.getHost().equals("upload.wikimedia.org")&&!url.getHost().equals("commons.wikimedia.org")))throw new IOException("Unsupported cast photo address.");
        return url;
    }
    static JSONObject fetch(Context context,JSONObject body)throws Exception{
        URL url=checked(body.getString("url"));
        // Masking with 255 keeps each byte in 0 to 255, so every byte becomes exactly two
        // lowercase hex digits and the key is always 64 characters.
        StringBuilder key=new StringBuilder();for(byte item:MessageDigest.getInstance("SHA-256").digest(url.toString().getBytes(StandardCharsets.UTF_8)))key.append(String.format("%02x",item&255));
        File directory=new File(context.getCacheDir(),"cast-photos125");directory.mkdirs();
        File cache=new File(directory,key+".jpg");
        byte[] bytes;
        //Reuse a cached thumbnail if it is small enough and younger than seven days.
        if(cache.isFile()&&cache.length()<131072&&System.currentTimeMillis()-cache.lastModified()<604800000L)bytes=Files.readAllBytes(cache.toPath());
        else{
            //Follow at most four redirects, re-checking every target address.
            URL current=url;byte[] original=null;
            // A 3xx response moves to the next pass and a 200 breaks out. If four responses in a
            // row are redirects, original stays null and the check after the loop throws.
            for(int redirect=0;redirect<4;redirect++){
                HttpURLConnection connection=(HttpURLConnection)current.openConnection();
                try{
                    connection.setConnectTimeout(6000);connection.setReadTimeout(8000);connection.setInstanceFollowRedirects(false);connection.setRequestProperty("User-Agent","PrometheusPlayer/1.0.25 (https://vendor.example/)");connection.setRequestProperty("Accept","image/jpeg,image/png,image/webp");
                    int status=connection.getResponseCode();
                    if(status>=300&&status<400){
                        String location=connection.getHeaderField("Location");
                        if(location==null)throw new IOException("Photo redirect missing.");
                        // Relative Location values are resolved against the current address before
                        // being checked again.
                        current=checked(new URL(current,location).toString());
                        continue;
                    }
                    if(status!=200)throw new IOException("Photo download failed ("+status+").");
                    try(InputStream stream=connection.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){
                        byte[] buffer=new byte[8192];int count;
                        while((count=stream.read(buffer))!=-1){
                            output.write(buffer,0,count);
                            // The size is tested after every chunk, so the read stops as soon as
                            // more than 512 KiB has arrived instead of buffering the whole body.
                            if(output.size()>524288)throw new IOException("Photo exceeds thumbnail limit.");
                        }
                        original=output.toByteArray();
                    }
                    break;
                }finally{connection.disconnect();}
            }
            if(original==null)throw new IOException("Photo redirect limit reached.");
            // The bounds-only pass reads the dimensions without allocating pixels, and rejects any
            // image larger than 4096 on either side.
            BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(original,0,original.length,bounds);if(bounds.outWidth<=0||bounds.outHeight<=0||bounds.outWidth>4096||bounds.outHeight>4096)throw new IOException("Photo could not be decoded.");
            // The sample size doubles while the long side divided by it exceeds 512. For example,
            // 3000 px gives 4 (750) and then 8 (375).
            BitmapFactory.Options options=new BitmapFactory.Options();int sample=1;while(Math.max(bounds.outWidth,bounds.outHeight)/sample>512)sample*=2;options.inSampleSize=sample;Bitmap source=BitmapFactory.decodeByteArray(original,0,original.length,options);if(source==null)throw new IOException("Photo could not be decoded.");
            // A 375×250 decode gives scale 160/375, which yields 160×107. Smaller images keep
            // their size because the scale is capped at 1.
            float scale=Math.min(1f,160f/Math.max(source.getWidth(),source.getHeight()));Bitmap result=Bitmap.createScaledBitmap(source,Math.max(1,Math.round(source.getWidth()*scale)),Math.max(1,Math.round(source.getHeight()*scale)),true);
            // createScaledBitmap can return the source itself when the size is unchanged, so
            // result is recycled only when it is a separate bitmap.
            try(ByteArrayOutputStream output=new ByteArrayOutputStream()){result.compress(Bitmap.CompressFormat.JPEG,82,output);bytes=output.toByteArray();}finally{if(result!=source)result.recycle();source.recycle();}
            Files.write(cache.toPath(),bytes);
            //Keep at most 96 cached photos, evicting the oldest first.
            File[] cached=directory.listFiles();
            // After the ascending sort by modification time, the oldest files come first, and
            // everything beyond the newest 96 is deleted.
            if(cached!=null&&cached.length>96){Arrays.sort(cached,Comparator.comparingLong(File::lastModified));for(int index=0;index<cached.length-96;index++)cached[index].delete();}
        }
        // Cached and newly made thumbnails take the same return path, encoded in base64 without
        // line breaks.
        return new JSONObject().put("data","data:image/jpeg;base64,"+Base64.encodeToString(bytes,Base64.NO_WRAP));
    }
}
