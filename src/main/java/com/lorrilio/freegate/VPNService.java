/*
 * Fetches a filtered VPN server list and an account record over HTTP and hands both to a delegate.
 * getServersList posts to the current list address; on a network failure or a non-array reply it
 * calls getBaseAPI, which asks a second host for a replacement address and, if it differs, repeats
 * getServersList. A parsed list starts requestVPNAccount with the device id from getUUID, and each
 * expired account reply triggers another sync naming its first unfinished task. getVPNBundle
 * combines the list and the account, so both callbacks must have run first. All replies arrive on
 * OkHttp callback threads, which write the shared fields serverListArray, accountInfoObject and
 * freevpn.
 */
package com.lorrilio.freegate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNService {
    /**
     * Receives the list, account and error callbacks on OkHttp background threads, not on the
     * caller's thread.
     */
    VPNServiceDelegate delegate;
    /**
     * Null until the first successful list fetch, so serverCount reports 0 and the index lookups
     * return "" before then.
     */
    JSONArray serverListArray;
    /**
     * Set from every parsed sync reply, including expired ones that lead to a resync.
     */
    JSONObject accountInfoObject;
    Context context;
    OkHttpClient client;
    public int indexServer;
    SharedPreferences defaults;
    /**
     * Cached device id; getUUID fills it lazily from preferences or by generating one.
     */
    String duuid;
    /**
     * Replacement list address from getBaseAPI; it is kept only in memory, and while null the
     * stored default is used.
     */
    String freevpn;

    /**
     * A stored "vpnapiserver" preference overrides the built-in address.
     */
    String vpnapiserver() {
        return defaults.getString("vpnapiserver", "203.0.113.10");
    }
    String account_prefix() {
        return "hatvpn_";
    }
    String default_freevpn_address() {
        return defaults.getString("freevpn_address", "203.0.113.10");
    }
    String freevpnserver() {
        return (freevpn != null?  freevpn : default_freevpn_address());
    }
    String user_agent(){
        return "Mozilla/5.0 (Linux; Android 6.0.1; MI NOTE LTE Build/MMB29M; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/51.0.2704.81 Mobile Safari/537.36";
    }
    void setHttpHeaders(HttpURLConnection conn) {
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setRequestProperty("User-Agent", user_agent());
        conn.setRequestProperty("Accept-Language", "zh-cn");
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Encoding", "gzip");
    }

    /**
     * The private "MyPreferences" store holds the device id, the address overrides and both reply
     * caches.
     */
    public VPNService(Context c,VPNServiceDelegate d)
    {
        context=c;
        delegate=d;
        defaults= context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        client = new OkHttpClient();
    }

    /**
     * Looks first in memory, then in preferences, and only then generates an id. A random UUID
     * loses its hyphens (32 hex chars), is cut to its first 16 and gets the prefix, giving prefix
     * plus 16 hex chars; saving it keeps the id stable across launches.
     */
    public String getUUID(){
        if(duuid==null){
            duuid = defaults.getString("uuid_for_vpn",null);

            if(duuid!=null){
                return duuid;
            }

            UUID uuid= UUID.randomUUID();
            String tempstr=uuid.toString().replace("-","").toLowerCase();
            tempstr=tempstr.substring(0,16);
            duuid=account_prefix() + tempstr;
            defaults.edit().putString("uuid_for_vpn",duuid).apply();
        }
        return duuid;
    }
    public void logUsing(){

    }
    /**
     * Asynchronous: the method returns at once, and results come only through delegate callbacks
     * or the getBaseAPI fallback.
     */
    public void getServersList() {

        String url = "http://"+freevpnserver()+"/service/servers";
        RequestBody formBody = new FormBody.Builder()
                .build();
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {//请求失败
                    // A network failure here does not reach the delegate; it tries to discover
                    // another list address instead.
                    getBaseAPI();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    final String jsonstr = response.body().string();
                    Log.i(">>>>>>>>>>>>>>>","获取到服务器列表:"+jsonstr);

                    try {
                        JSONArray servers = new JSONArray();
                        JSONArray tempArray=new JSONArray(jsonstr);
                        int index_Array=0;
                        // Keep only servers whose first address looks valid
                        for(int i =0;i<tempArray.length();i++){
                            JSONObject obj=(JSONObject)tempArray.get(i);
                            try{
                                JSONArray ipsarray=(JSONArray)obj.get("ips");
                                String ipaddress=ipsarray.getString(0);
                                if(ipaddress==null||ipaddress.length()<8){
                                    continue;
                                }
                                if(ipaddress.contains("null")){
                                    continue;
                                }
                            }catch (Exception e1){
                                continue;
                            }
                            // Writing at index_Array rather than i keeps the survivors contiguous
                            // with no gaps.
                            servers.put(index_Array,obj);
                            index_Array++;
                        }
                        // Replaced whole, so the list never reads a half-filled array.
                        serverListArray = servers;
                        if(delegate!=null){
                            delegate.vpnServer_didGetVPNServerList(VPNService.this,serverListArray);
                        }

                        // Account sync starts only after a list has parsed, sending just the
                        // device id.
                        RequestBody request_body = new FormBody.Builder()
                                .add("uuid",getUUID())
                                .build();
                        requestVPNAccount(request_body);
                        // The cache stores the raw reply, not the filtered list.
                        defaults.edit().putString("vpn_servers_cache",jsonstr).apply();
                    } catch (JSONException e) {
                        // A reply that is not a JSON array takes the same fallback as a network
                        // failure.
                        getBaseAPI();
                    }




                }

            });
        } catch (Exception e) {
            Log.i(">>>>>>>>>>>>>>>", "错误信息:"+e.toString());

        }

    }
    /**
     * Asks the API host for a replacement list address, identifying the client by name and
     * platform.
     */
    private void getBaseAPI(){
        String url = "http://"+vpnapiserver()+"/service/getapi";
        try {

            RequestBody formBody = new FormBody.Builder()
                    .add("name","hatvpn")
                    .add("platform","android")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {//请求失败
                    delegate.vpnServer_errorMessage(VPNService.this,e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    final String jsonstr = response.body().string();
                    try {
                        // A non-JSON reply or a missing "freeip" throws here and is swallowed, so
                        // the chain ends without any delegate callback.
                        JSONObject apiJSON=new JSONObject(jsonstr);
                        String freeip=apiJSON.get("freeip").toString();
                        // Fetches again only from a new address: the current one has just failed.
                        if(freeip!=null&& freeip.length()>5 && !freeip.equals(freevpnserver())){
                            // From now on freevpnserver returns this address, so the retried list
                            // fetch and the later account syncs all use it.
                            freevpn=freeip;
                            getServersList();
                        }

                    } catch (JSONException e) {

                    }


                }

            });
        } catch (Exception e) {


        }

    }
    /**
     * The body carries either the device id alone or a task title plus the device id, posted to
     * the sync endpoint on the current list address.
     */
    void requestVPNAccount(RequestBody request_body){

        String url = "http://"+freevpnserver()+"/service/sync";

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(request_body)
                    .build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {//请求失败
                    delegate.vpnServer_errorMessage(VPNService.this,e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    final String jsonstr = response.body().string();
                    try {
                        accountInfoObject=new JSONObject(jsonstr);
                        String timestr=accountInfoObject.get("expiration").toString();
                        // A string that fails to parse becomes the current time, so its comparison
                        // below is decided by elapsed milliseconds.
                        long t_expiration=utctounixtime(timestr);

                        // Expired account: sync again with the first unfinished task
                        if(t_expiration<System.currentTimeMillis()){
                            // Each task needs "done" and "title"; a missing key throws
                            // JSONException, which is swallowed, and the sync stops.
                            JSONArray tasks=(JSONArray)accountInfoObject.get("tasks");
                            for(int i=0;i<tasks.length();i++){
                                JSONObject task=(JSONObject)tasks.get(i);
                                boolean isDone= task.getBoolean("done");
                                if(!isDone){
                                    String name= task.getString("title");
                                    RequestBody requestbody = new FormBody.Builder()
                                            .add("task",name)
                                            .add("uuid", getUUID())
                                            .build();
                                    // The resync reply runs through this same check. When no task
                                    // remains unfinished, the loop ends with no callback.
                                    requestVPNAccount(requestbody);
                                    break;
                                }
                            }
                        }else{
                            // Only a non-expired account reaches the delegate and the cache;
                            // commit writes synchronously on this background thread.
                            delegate.vpnServer_didGetVPN(VPNService.this,accountInfoObject);
                            SharedPreferences.Editor editor = defaults.edit();
                            editor.putString("vpn_account_cache",jsonstr);
                            editor.commit();
                        }

                    } catch (JSONException e) {

                    }


                }

            });
        } catch (Exception e) {

        }




    }
    /**
     * All reads come before any put, so a missing list or account, a bad position or a missing key
     * returns an empty Bundle. The password is the nickname's first 20 chars: a 25-char nickname
     * gives 20 and a 12-char one gives all 12.
     */
    public Bundle getVPNBundle(int position){
        Bundle bundle=new Bundle();

        try{
            JSONObject serverInfo=(JSONObject)serverListArray.get(position);
            JSONArray ipsarray=(JSONArray)serverInfo.get("ips");
            String ipaddress=ipsarray.getString(0);
            String name=serverInfo.getString("name");
            String nickname=accountInfoObject.getString("nickname");
            String expiration=accountInfoObject.getString("expiration");
            String userpass=nickname.substring(0,Math.min(20,nickname.length()));
            bundle.putString("gateway",ipaddress);
            bundle.putString("username",nickname);
            bundle.putString("password",userpass);
            bundle.putString("expiration",expiration);
            bundle.putString("name",name+"["+ipaddress+"]");

        }catch (Exception e){

        }

        return bundle;
    }

    public long utctounixtime(String utctime){
        long result=0;
        // The pattern needs milliseconds and a literal Z; a timestamp without the ".SSS" part
        // fails to parse and falls back to the current time.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date d=sdf.parse(utctime);
            result=d.getTime();
        }catch (ParseException e1){
            result=System.currentTimeMillis();
        }
        return result;
    }

    public int serverCount(){
        if(serverListArray!=null){
            return serverListArray.length();
        }else{
            return 0;
        }
    }
    /**
     * Returns "" for a null list, an out-of-range index or a missing name, with no exception.
     */
    public String serverNameAtIndex(int index){
        String result="";
        try{
            result=((JSONObject)serverListArray.get(index)).getString("name");
        }catch (Exception e){

        }
        return result;
    }
    /**
     * Returns the first address in "ips", or "" when any lookup along the way fails.
     */
    public String serverAddressAtIndex(int index){
        String result="";
        try{
            JSONArray ips=(JSONArray)((JSONObject)serverListArray.get(index)).get("ips");
            result=ips.getString(0);
        }catch (Exception e){

        }
        return result;
    }
    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * chars, or "" if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        String str = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, so the output is "ff"
                // and not a sign-extended value.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single-digit values so every byte gives two chars; 0x0a yields "a", which
                // becomes "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            str = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return str;
    }
}
