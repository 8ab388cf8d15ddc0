/*
 * Parses config.json into voip.ms credentials (and the voip.ms API address, which it hands to
 * VoipMs.api), a Google Voice number with its cookies, the list of
 * "send from" numbers, a default number, an optional relay endpoint and a sandbox flag. get() is
 * the only way to obtain an instance, and on every call it also brings the SIM entry in line with
 * the phone's current default-SMS state. saveCookies writes the whole raw JSON back, so keys this
 * class does not model survive the rewrite.
 */
package me.quavorix.voipmessages;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The on-disk configuration (config.json in the app's files dir). get() caches the
// parse and reloads it once the file's mtime is newer than the cached load.
final class Config {
    private final File file;
    final CopyOnWriteArrayList<Did> dids;
    private JSONObject raw = new JSONObject();
    private long loadedAt;
    private Config(File file){this.file=file; dids=new CopyOnWriteArrayList<>();}

    String voipUser,voipPass,gvNumber,defaultDid,relayUrl,relayToken;
    boolean sandbox; // read from config.sandbox in load()
    byte[] relayKey;
    final LinkedHashMap<String,String> gvCookies=new LinkedHashMap<>();
    String gvApi="https://clients6.google.com/voice/v1/voiceclient"; // "gvoice"."api": GVoice's address

    private static Config cached;
    private boolean hasSim;
    static synchronized Config get(Context c){
        File f=new File(c.getFilesDir(),"config.json");
        // A missing file has lastModified() of 0, the same as its loadedAt, so an absent config
        // does not reload on every call; it reloads once the file is created.
        if(cached==null||cached.file.lastModified()>cached.loadedAt) cached=load(f);
        // This runs even on a cache hit, because default-SMS status can change without the file
        // changing.
        cached.applySim(c);
        return cached;
    }

    /** Default SMS app and not sandboxed: add the SIM as a sendable DID (re-computed per change). */
    private void applySim(Context c){
        boolean want=!sandbox&&Sim.isDefault(c);
        // hasSim records whether the SIM entry is currently in dids, so repeated calls only act on
        // a change and never add a second SIM entry.
        if(want==hasSim) return;
        hasSim=want;
        if(want){
            dids.add(new Did("sim","SIM card",false,true));
            if(defaultDid==null) defaultDid="sim";
        }else{
            dids.removeIf(d->d.sim);
            // Falls back to the first remaining entry, or null when the list is now empty.
            if("sim".equals(defaultDid)) defaultDid=dids.isEmpty()?null:dids.get(0).did;
        }
    }

    private static Config load(File f){
        Config c=new Config(f);final CopyOnWriteArrayList<Did>dids=c.dids;c.loadedAt=f.lastModified();
        try{
            // Any IO or JSON error below lands in the catch, which empties raw but keeps whatever
            // fields and dids were already set before the failing step.
            c.raw=new JSONObject(new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8));
            JSONObject v=c.raw.optJSONObject("voipms");
            // Missing keys stay null, which configured() depends on.
            if(v!=null){c.voipUser=v.optString("username",null);c.voipPass=v.optString("password",null);}
            // VoipMs gets no Config, so the API address goes to it here; absent, voip.ms's own.
            VoipMs.api=v==null?VoipMs.API:v.optString("api",VoipMs.API);
            JSONObject g=c.raw.optJSONObject("gvoice");
            if(g!=null){
                c.gvNumber=Ui.normalize(g.optString("number"));
                c.gvApi=g.optString("api",c.gvApi);
                JSONObject ck=g.optJSONObject("cookies");
                if(ck!=null)for(java.util.Iterator<String>it=ck.keys();it.hasNext();){String k=it.next();c.gvCookies.put(k,ck.getString(k));}
            }
            JSONArray arr=c.raw.optJSONArray("dids");
            if(arr!=null)for(int i=0;i<arr.length();i++){
                JSONObject o=arr.getJSONObject(i);
                // Every entry needs a "did" key; if one lacks it, getString throws and the
                // remaining entries are not read.
                dids.add(new Did(Ui.normalize(o.getString("did")),o.optString("description"),false,false));
            }
            // The Google Voice number goes after the listed DIDs, so it becomes the fallback
            // default only when no DIDs are listed.
            if(c.gvNumber!=null&&!c.gvNumber.isEmpty()) dids.add(new Did(c.gvNumber,"Google Voice",true,false));
            // The named default is not checked against the dids list.
            c.defaultDid=c.raw.optString("defaultDid",null);
            // "relay": plain http only to the 100.64.0.0/10 range or loopback, otherwise
            // an https host; the token must be non-empty and the key decode to 32 bytes.
            JSONObject ry=c.raw.optJSONObject("relay");
            // A missing key decodes to an empty array, and one that isn't Base64 is taken as empty,
            // so either fails the 32-byte check.
            if(ry!=null){String u=ry.optString("url",""),tk=ry.optString("token",""),k=ry.optString("key","");byte[]key;try{key=android.util.Base64.decode(k,android.util.Base64.DEFAULT);}catch(IllegalArgumentException bad){key=new byte[0];}
                if(u.matches("http://(100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\.\\d+\\.\\d+|127\\.0\\.0\\.1)(:\\d+)?|https://[^/]+")&&!tk.isEmpty()&&key.length==32){c.relayUrl=u;c.relayToken=tk;c.relayKey=key;}}
            // This is read last, so an earlier parse error leaves sandbox false.
            c.sandbox=c.raw.optBoolean("sandbox",false);
        }catch(IOException|JSONException e){c.raw=new JSONObject();}
        if(c.defaultDid==null&&!dids.isEmpty()) c.defaultDid=dids.get(0).did;
        return c;
    }

    /** True if messages to {@code sender} can be group-linked (either kind). */
    final boolean canGroup(String sender){return isGv(sender)||Sim.isSim(sender)&&hasSim;}
    /** Quick-reaction emoji presets from the settings prefs, else the defaults. */
    static String[] quickReactions(Context c){
        String s=c.getSharedPreferences("settings",Context.MODE_PRIVATE).getString("quickReactions",null);
        // Stored presets are separated by newlines. The default array is cloned so that callers
        // can change the result without altering the shared defaults.
        return s!=null&&!s.isEmpty()?s.split("\n"):Reactions.DEFAULT_QUICK.clone();
    }
    final boolean configured(){return voipUser!=null||gvNumber!=null||hasSim;}
    final boolean isGv(String sender){return gvNumber!=null&&gvNumber.equals(sender);}
    /** Writes the current GV cookies back into config.json (via a temp file and rename). */
    synchronized final void saveCookies(){
        try{
            JSONObject g=raw.optJSONObject("gvoice");
            if(g==null)return;
            JSONObject ck=new JSONObject();
            for(Map.Entry<String,String> e:gvCookies.entrySet())ck.put(e.getKey(),e.getValue());
            // The cookies object is replaced as a whole, so cookies removed from gvCookies
            // disappear from the file.
            g.put("cookies",ck);
            File tmp=new File(file.getPath()+".tmp");
            try(FileOutputStream o=new FileOutputStream(tmp)){o.write(raw.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));}
            // Moving loadedAt up to the new mtime stops the next get() from reloading this class's
            // own write. If the rename fails, the temp file is left behind, and the IO and JSON
            // errors above are dropped.
            if(tmp.renameTo(file))loadedAt=file.lastModified();
        }catch(IOException|JSONException ignored){}
    }

    /** One "send from" choice: a normalized number (or "sim"), a display label, whether it's the
     *  Google Voice number, and whether it is the phone's SIM card. */
    static final class Did{
        final String did,description; final boolean gv,sim;
        Did(String did,String description,boolean gv,boolean sim){this.did=did;this.description=description;this.gv=gv;this.sim=sim;}
    }
}
