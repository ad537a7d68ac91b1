/*
 * Keeps electronic guide listings for each source URL in SQLite files under app storage, one file
 * per generation, named by the SHA-256 of the URL plus a random 32-hex generation. A Writer fills
 * a new generation in batched transactions. It can then copy in channels the refresh lacked,
 * either from the previous store file or from an in-memory JSON guide. It then publishes by
 * storing a reference in shared preferences and deleting older generations. Readers get that
 * reference from saved and open the file read-only to fetch listings or to search channels and
 * programs. The shared active set marks files still being written, and the cleanup in publish and
 * clear skips them.
 */
package tv.veldedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuideStore{
/**
 * Holds the paths of database files whose Writer has not yet been closed. The Writer constructor
 * adds each path and close removes it. It is a concurrent set so that it can be updated from
 * several threads.
 */
final static Set<String> active=ConcurrentHashMap.newKeySet();
/**
 * Creates the folder on first use and fails loudly rather than returning a folder that does not
 * exist.
 */
static File directory(Context c){File d=new File(c.getFilesDir(),"epg-store");if(!d.exists()&&!d.mkdirs())throw new IllegalStateException("Could not create guide storage.");return d;}
/**
 * Produces two lowercase hex digits per digest byte, 64 characters in all, which is the exact form
 * that file() accepts.
 */
static String key(String url)throws Exception{byte[] h=MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));StringBuilder s=new StringBuilder();for(byte x:h)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
/**
 * Both parts must match strict hex patterns before a path is built. A reference therefore can only
 * name a file in the store folder that follows the Writer's naming scheme. For example, a UUID
 * with its dashes removed gives exactly 32 hex digits.
 */
static File file(Context c,JSONObject native_)throws Exception{String key=native_.getString("key"),generation=native_.getString("generation");if(!key.matches("[a-f0-9]{64}")||!generation.matches("[a-f0-9]{32}"))throw new IOException("Invalid guide storage reference.");return new File(directory(c),key+"-"+generation+".db");}
/**
 * Any problem counts as absent, including a null or malformed reference.
 */
static boolean exists(Context c,JSONObject native_){try{return native_!=null&&file(c,native_).isFile();}catch(Exception problem){return false;}}
/**
 * Returns null when the URL has no entry or the referenced file is gone. Otherwise it returns a
 * shell with empty maps and the file's modification time; the real listings are read later through
 * query using nativeStore.
 */
static JSONObject saved(Context c,String url)throws Exception{SharedPreferences p=c.getSharedPreferences("epg-store",0);String v=p.getString(key(url),"");if(v.isEmpty())return null;JSONObject native_=new JSONObject(v);if(!exists(c,native_))return null;File f=file(c,native_);return new JSONObject().put("nativeStore",native_).put("updated",f.lastModified()).put("programs",new JSONObject()).put("names",new JSONObject()).put("aliases",new JSONObject());}
/**
 * Defaults the window to one hour before now through four hours after, and rejects a reversed
 * window or one longer than ten days (864000000 ms). Only the first 64 items and 4 ids per item
 * are read. A channel is resolved in order: by exact id in programs, then by alias, then by a
 * normalized name that must map to a single id, since two differing ids leave it unresolved.
 * Unresolved items are skipped. Programs overlapping the window, such as 10:00–11:00 for a window
 * starting at 10:30, are fetched once per id. A channel with 1500 or more rows aborts the whole
 * query.
 */
static JSONObject query(Context c,JSONObject req)throws Exception{File f=file(c,req.getJSONObject("store"));if(!f.isFile())return new JSONObject().put("missing",true).put("programs",new JSONObject());JSONObject programs=new JSONObject(),names=new JSONObject(),aliases=new JSONObject(),icons=new JSONObject();JSONArray items=req.optJSONArray("items");long from=req.optLong("from",System.currentTimeMillis()-3600000L),to=req.optLong("to",System.currentTimeMillis()+14400000L);if(to<=from||to-from>864000000L)throw new IOException("Invalid guide query window.");try(SQLiteDatabase db=SQLiteDatabase.openDatabase(f.getPath(),null,SQLiteDatabase.OPEN_READONLY)){for(int i=0;items!=null&&i<items.length()&&i<64;i++){JSONObject item=items.getJSONObject(i);JSONArray ids=item.optJSONArray("ids");String id="";for(int id_i=0;ids!=null&&id_i<ids.length()&&id_i<4;id_i++){String candidate=ids.optString(id_i).trim();try(Cursor exact=db.rawQuery("SELECT channel FROM programs WHERE channel=? COLLATE NOCASE LIMIT 1",new String[]{candidate.toLowerCase(Locale.ROOT)})){if(exact.moveToFirst()){id=exact.getString(0);break;}}}String name=item.optString("name").trim();if(id.isEmpty()&&!name.isEmpty())try(Cursor exact=db.rawQuery("SELECT channel FROM aliases WHERE name=? COLLATE NOCASE LIMIT 1",new String[]{name.toLowerCase(Locale.ROOT)})){if(exact.moveToFirst())id=exact.getString(0);}if(id.isEmpty()&&!name.isEmpty()){String normalized=normalizeName(name),candidate="";boolean duplicated=false;try(Cursor channels=db.rawQuery("SELECT id,name FROM channels",null)){while(channels.moveToNext())if(normalized.equals(normalizeName(channels.getString(1)))){String found=channels.getString(0);if(candidate.isEmpty()||candidate.equalsIgnoreCase(found))candidate=found;else{duplicated=true;break;}}}if(!duplicated)id=candidate;}if(id.isEmpty())continue;aliases.put(name.toLowerCase(Locale.ROOT),id);try(Cursor channel=db.rawQuery("SELECT name,icon FROM channels WHERE id=? COLLATE NOCASE",new String[]{id})){if(channel.moveToFirst()){names.put(id,channel.getString(0));if(!channel.isNull(1))icons.put(id,channel.getString(1));}}if(!programs.has(id)){JSONArray rows=new JSONArray();try(Cursor listed=db.rawQuery("SELECT start,end,title,description,category,id FROM programs WHERE channel=? COLLATE NOCASE AND end>? AND start<? ORDER BY start",new String[]{id,String.valueOf(from),String.valueOf(to)})){while(listed.moveToNext()){rows.put(new JSONObject().put("start",listed.getLong(0)).put("end",listed.getLong(1)).put("title",listed.getString(2)).put("description",listed.getString(3)).put("category",listed.getString(4)).put("id",listed.getString(5)));if(rows.length()>=1500)throw new IOException("Guide query is too broad; choose a shorter time window.");}}programs.put(id,rows);}}}return new JSONObject().put("programs",programs).put("names",names).put("aliases",aliases).put("icons",icons);}
/**
 * Reduces a channel name to a comparison key so that differently decorated names of one channel
 * compare equal in query.
 */
static String normalizeName(String value){
    if(value==null)return "";
    // Example: "UK: BBC One HD" is lowercased, loses the "uk:" prefix, then the trailing " hd",
    // then spaces and punctuation, giving "bbcone". A bracketed prefix such as "[de]" is stripped
    // the same way.
    String n=value.toLowerCase(Locale.ROOT)
        .replaceFirst("^\\s*(?:\\[[a-z]{2,4}\\]|[a-z]{2,3}\\s*[|:])\\s*","")
        .replaceFirst("\\s+(?:fhd|uhd|hd|sd|4k|1080p|720p)$","")
        .replaceAll("[^\\p{L}\\p{N}]","");
    return n;}
/**
 * The query is cut to 200 characters and split on whitespace. Up to six terms must each appear in
 * the name or the id. Backslash escaping makes a typed % or _ match literally. An empty query
 * leaves only 1=1, so it lists channels by name up to the limit of 100. A null name falls back to
 * the id.
 */
static JSONArray searchChannels(Context c,JSONObject req)throws Exception{File f=file(c,req.getJSONObject("store"));JSONArray out=new JSONArray();if(!f.isFile())return out;String query=req.optString("query").trim().toLowerCase(Locale.ROOT);if(query.length()>200)query=query.substring(0,200);String[] terms=query.isEmpty()?new String[0]:query.split("\\s+");StringBuilder where=new StringBuilder("1=1");ArrayList<String> args=new ArrayList<>();for(int i=0;i<Math.min(terms.length,6);i++){where.append(" AND (lower(name) LIKE ? ESCAPE '\\' OR lower(id) LIKE ? ESCAPE '\\')");String term=terms[i].replace("\\","\\\\").replace("%","\\%").replace("_","\\_");args.add("%"+term+"%");args.add("%"+term+"%");}try(SQLiteDatabase db=SQLiteDatabase.openDatabase(f.getPath(),null,SQLiteDatabase.OPEN_READONLY);Cursor cursor=db.rawQuery("SELECT id,name FROM channels WHERE "+where+" ORDER BY name COLLATE NOCASE LIMIT 100",args.toArray(new String[0]))){while(cursor.moveToNext())out.put(new JSONObject().put("id",cursor.getString(0)).put("name",cursor.isNull(1)?cursor.getString(0):cursor.getString(1)));}return out;}
/**
 * Finds programs on the air at the instant "at", which defaults to now: start at or before it and
 * end after it. The title must contain the escaped text in any case. Results come newest start
 * first, capped at 500. Unlike channel search, an empty query returns nothing.
 */
static JSONArray searchPrograms(Context c,JSONObject req)throws Exception{File f=file(c,req.getJSONObject("store"));JSONArray out=new JSONArray();if(!f.isFile())return out;String query=req.optString("query").trim();if(query.isEmpty())return out;if(query.length()>200)query=query.substring(0,200);query=query.replace("\\","\\\\").replace("%","\\%").replace("_","\\_");long from=req.optLong("at",System.currentTimeMillis());try(SQLiteDatabase db=SQLiteDatabase.openDatabase(f.getPath(),null,SQLiteDatabase.OPEN_READONLY);Cursor cursor=db.rawQuery("SELECT p.channel,c.name,p.title,p.start,p.end FROM programs p LEFT JOIN channels c ON c.id=p.channel COLLATE NOCASE WHERE p.start<=? AND p.end>? AND lower(p.title) LIKE lower(?) ESCAPE '\\' ORDER BY p.start DESC LIMIT 500",new String[]{String.valueOf(from),String.valueOf(from),"%"+query+"%"})){while(cursor.moveToNext())out.put(new JSONObject().put("id",cursor.getString(0)).put("name",cursor.isNull(1)?cursor.getString(0):cursor.getString(1)).put("title",cursor.getString(2)).put("start",cursor.getLong(3)).put("end",cursor.getLong(4)));}return out;}
/**
 * Deletes only files that match the generation naming scheme and are not in use by an open Writer.
 * It throws on the first failed delete, and files already removed stay removed. It then empties
 * every saved reference, so saved returns null for all URLs.
 */
static int clear(Context c){File d=directory(c);int removed=0;File[] files=d.listFiles();if(files!=null)for(File file:files)if(file.getName().matches("[a-f0-9]{64}-[a-f0-9]{32}\\.db")&&!active.contains(file.getPath())){if(!SQLiteDatabase.deleteDatabase(file))throw new IllegalStateException("Could not clear a guide database.");removed++;}c.getSharedPreferences("epg-store",0).edit().clear().apply();return removed;}
/**
 * Builds one new generation from GuideSink callbacks. count, first and last track row totals and
 * the minimum start and maximum end for the published reference. published decides whether close
 * keeps the file. Order of use: construct, feed data, optionally merge, publish, and always close.
 */
static final class Writer implements GuideSink,AutoCloseable{final Context context;final String key,generation=UUID.randomUUID().toString().replace("-","");final File path;SQLiteDatabase db;SQLiteStatement insert,name,alias,icon,updateName;int count;long first=Long.MAX_VALUE,last;boolean published;
/**
 * Tables compare ids and names without case. The channels primary key makes the name insert keep
 * the first row, while aliases are replaced. The transaction opened last is committed in batches
 * by program and finally by publish.
 */
Writer(Context c,String url)throws Exception{context=c;key=GuideStore.key(url);path=new File(directory(c),key+"-"+generation+".db");
// Marked active before the file exists, so another writer's publish cleanup spares it; a failure
// while it is set up closes it and deletes the file.
active.add(path.getPath());try{db=SQLiteDatabase.openOrCreateDatabase(path,null);try(Cursor mode=db.rawQuery("PRAGMA journal_mode=DELETE",null)){mode.moveToFirst();}db.execSQL("CREATE TABLE programs(channel TEXT COLLATE NOCASE,start INTEGER,end INTEGER,title TEXT,description TEXT,category TEXT,id TEXT)");db.execSQL("CREATE TABLE channels(id TEXT PRIMARY KEY COLLATE NOCASE,name TEXT,icon TEXT)");db.execSQL("CREATE TABLE aliases(name TEXT PRIMARY KEY COLLATE NOCASE,channel TEXT)");insert=db.compileStatement("INSERT INTO programs VALUES(?,?,?,?,?,?,?)");name=db.compileStatement("INSERT OR IGNORE INTO channels(id,name) VALUES(?,?)");alias=db.compileStatement("INSERT OR REPLACE INTO aliases VALUES(?,?)");icon=db.compileStatement("UPDATE channels SET icon=? WHERE id=?");updateName=db.compileStatement("UPDATE channels SET name=? WHERE id=? AND (name IS NULL OR name='' OR name=id)");db.beginTransaction();}catch(Exception problem){close();throw problem;}}
/**
 * start and end must be present as Numbers. Missing text fields are stored as empty strings. Every
 * 5000th row, such as rows 5000 and 10000, checks the file against 1 GiB and commits the batch. An
 * IOException here leaves the file unpublished, so close deletes it.
 */
public void program(String channel,Map<String,Object>p)throws IOException{String id=channel.trim().toLowerCase(Locale.ROOT);try{insert.bindString(1,id);insert.bindLong(2,((Number)p.get("start")).longValue());insert.bindLong(3,((Number)p.get("end")).longValue());String[]values={"title","description","category","id"};for(int i=0;i<4;i++)insert.bindString(i+4,String.valueOf(p.getOrDefault(values[i],"")));insert.executeInsert();count++;first=Math.min(first,((Number)p.get("start")).longValue());last=Math.max(last,((Number)p.get("end")).longValue());if(count%5000==0){if(path.length()>1073741824L)throw new IOException("Guide storage limit reached. Previous guide retained.");db.setTransactionSuccessful();db.endTransaction();db.beginTransaction();}}catch(SQLiteException problem){throw new IOException("Could not save guide listings. Check free storage.",problem);}}
/**
 * Creates the channel row if needed, with the first label winning. It then overwrites a
 * placeholder name that is null, empty or equal to the id. For example, after icon("bbc1",…)
 * stored "bbc1", name("bbc1","BBC One") replaces it. The lowercased label becomes an alias, and
 * the latest call wins.
 */
public void name(String channel,String label){String id=channel.trim().toLowerCase(Locale.ROOT);name.bindString(1,id);name.bindString(2,label);name.executeInsert();updateName.bindString(1,label);updateName.bindString(2,id);updateName.executeUpdateDelete();alias.bindString(1,label.trim().toLowerCase(Locale.ROOT));alias.bindString(2,id);alias.executeInsert();}
/**
 * Inserts a placeholder row named by its id if none exists, so the update that follows has a row
 * to change. The latest icon wins.
 */
public void icon(String channel,String url){String id=channel.trim().toLowerCase(Locale.ROOT);name.bindString(1,id);name.bindString(2,id);name.executeInsert();icon.bindString(1,url);icon.bindString(2,id);icon.executeUpdateDelete();}
/**
 * Needs fresh rows and the same source key as the previous store. The open transaction is
 * committed first because SQLite cannot attach a database inside a transaction. Whole channels
 * missing from the fresh rows are copied from the old file. For example, an old store with A and B
 * refreshed with only A gains B's old rows, while A keeps only its new ones. Fresh channels and
 * aliases win, the totals are recounted, and the transaction is left open for publish.
 */
void mergeUnchanged(JSONObject previous)throws Exception{if(count==0)throw new IOException("The guide returned no matching current programs. Previous guide retained.");if(previous==null)return;if(!key.equals(previous.optString("key")))throw new IOException("Guide source does not match the previous store.");File oldFile=file(context,previous);if(!oldFile.isFile())throw new IOException("Previous guide store is unavailable; retry a full refresh.");db.setTransactionSuccessful();db.endTransaction();db.execSQL("ATTACH DATABASE ? AS retained",new Object[]{oldFile.getPath()});db.beginTransaction();db.execSQL("CREATE TEMP TABLE refreshed_channels(channel TEXT PRIMARY KEY COLLATE NOCASE)");db.execSQL("INSERT INTO refreshed_channels SELECT DISTINCT channel FROM main.programs");db.execSQL("INSERT INTO main.programs SELECT p.* FROM retained.programs p WHERE NOT EXISTS(SELECT 1 FROM refreshed_channels r WHERE r.channel=p.channel COLLATE NOCASE)");db.execSQL("INSERT OR IGNORE INTO main.channels SELECT * FROM retained.channels");db.execSQL("INSERT OR IGNORE INTO main.aliases SELECT * FROM retained.aliases");try(Cursor totals=db.rawQuery("SELECT COUNT(*),MIN(start),MAX(end) FROM main.programs",null)){totals.moveToFirst();count=totals.getInt(0);first=totals.getLong(1);last=totals.getLong(2);}}
/**
 * Does the same as mergeUnchanged but from an in-memory guide, comparing channel ids in lowercase.
 * It routes through name, icon and program so the same rules and batching apply. Rows with start
 * at or below zero, or end not after start, are skipped.
 */
void mergeMemory(JSONObject previous)throws Exception{if(previous==null)return;Set<String> refreshed=new HashSet<>();try(Cursor channels=db.rawQuery("SELECT DISTINCT channel FROM programs",null)){while(channels.moveToNext())refreshed.add(channels.getString(0).toLowerCase(Locale.ROOT));}JSONObject programs=previous.optJSONObject("programs"),names=previous.optJSONObject("names"),icons=previous.optJSONObject("icons");for(Iterator<String> it=programs==null?Collections.<String>emptyIterator():programs.keys();it.hasNext();){String id=it.next();if(refreshed.contains(id.toLowerCase(Locale.ROOT)))continue;JSONArray rows=programs.optJSONArray(id);if(rows==null)continue;name(id,names==null?id:names.optString(id,id));if(icons!=null&&icons.has(id))icon(id,icons.optString(id));for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row==null||row.optLong("start")<=0||row.optLong("end")<=row.optLong("start"))continue;Map<String,Object>p=new HashMap<>();p.put("start",row.getLong("start"));p.put("end",row.getLong("end"));for(String field:new String[]{"title","description","category","id"})p.put(field,row.optString(field));program(id,p);}}}
/**
 * The index is built after the bulk load. The writing connection is closed and the file is
 * reopened read-only to count distinct channels.
 */
JSONObject publish()throws Exception{if(count==0)throw new IOException("The guide returned no matching current programs. Previous guide retained.");db.execSQL("CREATE INDEX by_channel_time ON programs(channel,start,end)");db.setTransactionSuccessful();db.endTransaction();closeStatements();db.close();db=null;int channels;try(SQLiteDatabase check=SQLiteDatabase.openDatabase(path.getPath(),null,SQLiteDatabase.OPEN_READONLY);Cursor found=check.rawQuery("SELECT COUNT(DISTINCT channel) FROM programs",null)){found.moveToFirst();channels=found.getInt(0);}
// This JSON is the reference that file() and saved() read. The preference write is synchronous,
// and published is set only after it succeeds, so a failed commit lets close delete the new file.
// Other generations of this key are then deleted except the new one, the one referenced before,
// and any still active. An unreadable previous reference spares none, and delete failures are
// ignored.
JSONObject result=new JSONObject().put("from",first).put("to",last).put("channels",channels).put("key",key).put("generation",generation).put("version",2);SharedPreferences prefs=context.getSharedPreferences("epg-store",0);String previous=prefs.getString(key,"");if(!context.getSharedPreferences("epg-store",0).edit().putString(key,result.toString()).commit())throw new IOException("Could not commit the guide index.");published=true;String oldPath="";try{oldPath=file(context,new JSONObject(previous)).getPath();}catch(Exception ignored){}File[] files=directory(context).listFiles();if(files!=null)for(File file:files)if(file.getName().startsWith(key+"-")&&file.getName().endsWith(".db")&&!file.equals(path)&&!file.getPath().equals(oldPath)&&!active.contains(file.getPath()))SQLiteDatabase.deleteDatabase(file);return result;}
/**
 * Null checks let this run after a constructor that failed before compiling every statement.
 */
void closeStatements(){
    for(SQLiteStatement statement:new SQLiteStatement[]{insert,name,alias,icon,updateName})
        if(statement!=null)statement.close();
}
/**
 * Ends any open transaction without marking it successful, so uncommitted rows roll back. The file
 * is deleted unless publish succeeded. The constructor's failure path also calls this.
 */
public void close(){active.remove(path.getPath());if(db!=null){if(db.inTransaction())db.endTransaction();closeStatements();db.close();db=null;}if(!published)SQLiteDatabase.deleteDatabase(path);}
}}
