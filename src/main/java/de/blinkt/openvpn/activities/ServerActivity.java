/*
 * Shows a selectable list of VPN servers whose data comes from a native library. Group, server and
 * certificate lists arrive as encoded strings from the native methods, are decoded by DataCodec
 * and parsed as JSON arrays. loadGroups fills the group spinner, and choosing a spinner entry
 * calls ServerLoader.loadServers, which fills the certs map and then the RecyclerView through
 * ServerAdapter. Pressing Enter in the search field calls filterServers, which rebuilds the list
 * by title substring. Tapping a row while AppGlobals.vpnConnected is false writes that server and
 * its certificate text to the "line_info" PrefStore, and the screen then closes.
 */
package de.blinkt.openvpn.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.blinkt.openvpn.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import s6.AppGlobals;
import w6.DataCodec;
import w6.PrefStore;

public class ServerActivity extends BaseActivity {
    /**
     * Preference store named "line_info", created in onCreate if still null; a row click writes
     * the chosen server into it and then calls save.
     */
    public PrefStore lineInfo = null;
    public ImageView refreshIcon;
    public RecyclerView serverList;
    public Spinner groupSpinner;
    /**
     * Certificate entries keyed by their JSON id, filled by loadServers before the server list is
     * built and looked up by a row's certPoolId on click. This class never clears the map, so a
     * reload keeps old entries and a later entry with the same id replaces the earlier one.
     */
    public Map<Integer, CertEntry> certs = new HashMap<>();
    public TextView searchEdit,titleView;
    /**
     * Created in onCreate before loadGroups runs, because the spinner's selection callback and the
     * search handler both call into it.
     */
    public ServerLoader loader;

    public String[][] serverGrid = new String[40][8];
    public String[][] pairGrid = new String[40][2];
    public String flag = "false";

    static {
        // Runs once when the class is initialized; the three native methods below are bound from
        // this library, so it must load before any of them is called.
        System.loadLibrary("util");
    }

    // Server, certificate and group lists come from the native library as encoded JSON.
    public native String GetServerList();

    public native String GetCertList();

    public native String GetGroupList();

    /**
     * Spinner entry for one server group; toString returns the title because ArrayAdapter renders
     * each item with toString.
     */
    private class GroupItem {
        private int id = 0;
        private String title = "";

        public GroupItem() {
            this.id = 0;
            this.title = "";
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return this.title;
        }

        public int getId() {
            return id;
        }

        public GroupItem(int id,String title) {
            this.id= id;
            this.title = title;
        }
    }

    /**
     * One server parsed from the server JSON; the certPoolId and shareGroupId fields keep their
     * defaults when the JSON leaves them out.
     */
    private class ServerInfo {
        private int id;
        private String title;
        private String host;
        private String protocol;
        private int status;
        private String port;
        private int isRadius;
        private int shareGroupId;
        private int maxOnline;
        /**
         * Stays -1 when the JSON value is null or -1, so a click on such a row looks up key -1 in
         * certs.
         */
        private int certPoolId=-1;

        private int getId() {
            return id;
        }
        private String getTitle() {
            return title;
        }
        private String getHost() {
            return host;
        }
        private String getProtocol() {
            return protocol;
        }
        private String getPort() {
            return port;
        }
        private int getStatus() {
            return status;
        }
        private int getCertPoolId() {
            return certPoolId;
        }
        private int getShareGroupId(){
            return shareGroupId;
        }
        private int getMaxOnline(){
            return  maxOnline;
        }
        private int getIsRadius() {
            return isRadius;
        }

        private void setId(int id) {
            this.id=id;
        }
        private void setTitle(String title) {
            this.title = title;
        }
        private void setHost(String host) {
            this.host= host;
        }
        private void setProtocol(String protocol) {
            this.protocol = protocol;
        }
        private void setPort(String port) {
            this.port = port;
        }
        private void setStatus(int status) {
            this.status = status;
        }
        private void setShareGroupId(int p) {
            this.shareGroupId = p;
        }
        private void setCertPoolId(int poolId) {
            this.certPoolId = poolId;
        }
        private void setMaxOnline(int p) {
            this.maxOnline = p;
        }
        private void setIsRadius(int isRadius) {
            this.isRadius = isRadius;
        }
    }

    private class ServerSummary {
        private int id;
        private String title;
        private String host;
        private int getId() {
            return id;
        }
        private String getTitle() {
            return title;
        }
        private String getHost() {
            return host;
        }
        private void setId(int id) {
            this.id=id;
        }
        private void setHost(String host) {
            this.host= host;
        }
        private void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Certificate text and its key password; the text may hold %host% and %port% placeholders,
     * which the row click fills in.
     */
    private class CertEntry {
        private int id;
        private String keyPassword;
        private String content;
        public void setId(int id) {
            this.id = id;
        }
        public int getId() {
            return id;
        }
        public void setKeyPassword(String keyPassword) {
            this.keyPassword = keyPassword;
        }
        public String getKeyPassword() {
            return this.keyPassword;
        }
        public void setContent(String content) {
            this.content = content;
        }
        public String getContent() {
            return this.content;
        }
    }


    /**
     * Closes with a slide animation; overridePendingTransition is called after finish so the
     * animation applies to this exit.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    public void onBackClick(View v) {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    public void onRefreshClick(View v) {
    }

    /**
     * Views are looked up and loader is created before loadGroups, because loadGroups uses
     * groupSpinner, and the spinner listener it installs calls loader.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        loader = new ServerLoader();
        // Keeps an existing store if the field was already set, so only a missing store is
        // created.
        if (lineInfo == null) {
            lineInfo = new PrefStore(this, "line_info");
        }

        refreshIcon = (ImageView) findViewById(R.id.iv_server_refresh);
        titleView = (TextView) findViewById(R.id.tv_servers_title);
        groupSpinner = (Spinner) findViewById(R.id.spinner_group);
        ((LinearLayout) findViewById(R.id.ll_server_back)).setOnClickListener(this::onBackClick);
        ((LinearLayout) findViewById(R.id.ll_server_refresh)).setOnClickListener(this::onRefreshClick);
        ((ConstraintLayout) findViewById(R.id.constraintLayoutServers)).setBackgroundColor(getResources().getColor(R.color.colorLightBackground));
        titleView.setTextColor(getResources().getColor(R.color.colorLightText));
        // The search listener is attached only after the groups load; a failed group load shows a
        // message but does not stop this setup.
        loadGroups();
        searchEdit= (TextView) findViewById(R.id.search_edit);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){

                @Override
                public boolean onEditorAction(TextView view, int i, KeyEvent event) {
                    // Only a non-null key-down Enter event is handled; an editor action delivered
                    // with a null event returns false and is left to the default handling.
                    if(event!=null&&(KeyEvent.KEYCODE_ENTER==event.getKeyCode())&&event.getAction()==KeyEvent.ACTION_DOWN){
                        // The text is trimmed first; an empty query matches every title, because
                        // indexOf of an empty string returns 0.
                        loader.filterServers(searchEdit.getText().toString().trim());
                        return true;
                    }
                    return false;
                }
            });

    }

@Override
public void onDestroy(){
    super.onDestroy();
}

    /**
     * Holds no view references; onBindViewHolder looks up the title and icon views on each bind.
     */
    class ServerViewHolder extends RecyclerView.ViewHolder {

        public ServerViewHolder(@NonNull View itemView) {
            super(itemView);

        }

    }
    /**
     * Builds the spinner entries from the native group list, putting a synthetic entry with id 0
     * in front of the groups from the JSON.
     */
    public void loadGroups() {
        try {
            String dataString = GetGroupList();
            dataString = DataCodec.decode(dataString);
            JSONArray jsonArray = new JSONArray(dataString);
            List<GroupItem> groupList = new ArrayList<GroupItem>();
            // Id 0 is the entry that loadServers treats as every server, regardless of province.
            GroupItem gi = new GroupItem(0,"全部");
            groupList.add(gi);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                gi = new GroupItem(jo.getInt("id"), jo.getString("title"));
                groupList.add(gi);
            }
            ArrayAdapter<GroupItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, groupList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            groupSpinner.setAdapter(adapter);
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Passes both the group id and its title; loadServers uses the title, not
                        // the id, to pick servers whose "province" equals it.
                        loader.loadServers(((GroupItem)groupSpinner.getSelectedItem()).getId(),((GroupItem)groupSpinner.getSelectedItem()).getTitle());

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        } catch (Exception e) {
            showMessage("分组数据获取失败");
        }
    }

    /**
     * Builds ServerInfo lists from the native server JSON and installs them in the activity's
     * RecyclerView through a new ServerAdapter each time.
     */
    private class ServerLoader {
        private ServerAdapter adapter;
        /**
         * Ignores the spinner's current group and filters every server by title alone; it reuses
         * the RecyclerView and layout manager that loadServers set up.
         */
        public void filterServers(String name){
            try {
                String dataString = GetServerList();
                dataString = DataCodec.decode(dataString);
                JSONArray jsonArray = new JSONArray(dataString);
                List<ServerInfo> serverList = new ArrayList<ServerInfo>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo2 = jsonArray.getJSONObject(i);

                    String title = jo2.getString("serverTitle");
                    Log.d("INFO:",title);
                    // The match is a case-sensitive substring test; for example, the query "ab"
                    // matches the title "Xab1" but not "XAB1".
                    if (title.indexOf(name) != -1) {
                        ServerInfo si = new ServerInfo();
                        si.setId(jo2.getInt("id"));
                        int groupId = jo2.getInt("serverGroupId");
                        si.setTitle(title);

                        si.setHost(jo2.getString("serverHost"));
                        si.setProtocol(jo2.getString("serverProtocol"));
                        si.setStatus(jo2.getInt("serverStatus"));
                        si.setMaxOnline(jo2.getInt("maxonline"));
                        // isNull is checked first because getInt on a JSON null throws, which
                        // would abort the whole list; isNull is also true when the key is absent.
                        if(!jo2.isNull("certpoolId")&&-1!=jo2.getInt("certpoolId")){
                            si.setCertPoolId(jo2.getInt("certpoolId"));
                        }
                        si.setIsRadius(jo2.getInt("isRadius"));
                        // shareGroupId is kept only for servers whose isRadius is -1, matching the
                        // click handler, which stores it only in that case.
                        if(-1==jo2.getInt("isRadius")&&!jo2.isNull("shareGroupId")){
                            si.setShareGroupId(jo2.getInt("shareGroupId"));
                        }
                        // A null or absent ovpnPort falls back to "1194", so the %port%
                        // placeholder always gets a value.
                        if(!jo2.isNull("ovpnPort"))
                            si.setPort(jo2.getString("ovpnPort"));
                        else
                            si.setPort("1194");
                        serverList.add(si);
                    }
                }
                // The previous adapter is dropped; a new one replaces whatever the list showed.
                adapter =new ServerAdapter(serverList);
                ServerActivity.this.serverList.setAdapter(adapter);
            } catch (Exception e) {
                // Any parse failure shows the exception message and leaves the current list as it
                // was.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        /**
         * Loads certificates first so that rows can resolve certPoolId later, then the servers:
         * group 0 takes all of them, and any other group keeps those whose "province" equals the
         * province argument (the group title).
         */
        public void loadServers(int group,final String province) {

            try {
                String dataString = GetCertList();
                dataString = DataCodec.decode(dataString);
                JSONArray jsonArray = new JSONArray(dataString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    int id = jo.getInt("id");
                    String keyPwd = "";
                    // A null key password is stored as an empty string rather than null.
                    if (!jo.isNull("certKeyPwd")) {
                       keyPwd = jo.getString("certKeyPwd");
                    }
                    // getString throws if certContent is missing, which abandons the rest of the
                    // load, server list included.
                    String certContent = jo.getString("certContent");
                    CertEntry cert = new CertEntry();
                    cert.setId(id);
                    cert.setKeyPassword(keyPwd);
                    cert.setContent(certContent);
                    // A duplicate id replaces the entry stored before it.
                    certs.put(id, cert);
                }
                dataString = GetServerList();
                dataString = DataCodec.decode(dataString);
                jsonArray = new JSONArray(dataString);
                List<ServerInfo> serverList = new ArrayList<ServerInfo>();
                // The two branches parse identically; they differ only in the province test.
                if (0 == group) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo2 = jsonArray.getJSONObject(i);
                        int groupId = jo2.getInt("serverGroupId");
                        ServerInfo si = new ServerInfo();
                        si.setId(jo2.getInt("id"));
                        si.setTitle(jo2.getString("serverTitle"));
                        si.setHost(jo2.getString("serverHost"));
                        si.setProtocol(jo2.getString("serverProtocol"));
                        si.setStatus(jo2.getInt("serverStatus"));
                        si.setMaxOnline(jo2.getInt("maxonline"));
                        if(!jo2.isNull("certpoolId")&&-1!=jo2.getInt("certpoolId")){
                            si.setCertPoolId(jo2.getInt("certpoolId"));
                        }
                        si.setIsRadius(jo2.getInt("isRadius"));
                        if(-1==jo2.getInt("isRadius")&&!jo2.isNull("shareGroupId")){
                            si.setShareGroupId(jo2.getInt("shareGroupId"));
                        }
                        if (!jo2.isNull("ovpnPort"))
                            si.setPort(jo2.getString("ovpnPort"));
                        else
                            si.setPort("1194");
                        serverList.add(si);
                    }
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo2 = jsonArray.getJSONObject(i);
                        // getString throws when "province" is missing, so one such server sends
                        // the whole load to the catch block.
                        String state = jo2.getString("province");
                        if (province.equals(state)) {
                            ServerInfo si = new ServerInfo();
                            si.setId(jo2.getInt("id"));
                            si.setTitle(jo2.getString("serverTitle"));
                            si.setHost(jo2.getString("serverHost"));
                            si.setProtocol(jo2.getString("serverProtocol"));
                            si.setStatus(jo2.getInt("serverStatus"));
                            si.setMaxOnline(jo2.getInt("maxonline"));
                            if(!jo2.isNull("certpoolId")&&-1!=jo2.getInt("certpoolId")){
                                si.setCertPoolId(jo2.getInt("certpoolId"));
                            }
                            si.setIsRadius(jo2.getInt("isRadius"));
                            if(-1==jo2.getInt("isRadius")&&!jo2.isNull("shareGroupId")){
                                si.setShareGroupId(jo2.getInt("shareGroupId"));
                            }
                            if (!jo2.isNull("ovpnPort"))
                                si.setPort(jo2.getString("ovpnPort"));
                            else
                                si.setPort("1194");
                            serverList.add(si);
                        }
                    }
                }
                adapter = new ServerAdapter(serverList);
                // The RecyclerView is looked up here rather than in onCreate, and each load gives
                // it a fresh LinearLayoutManager before the adapter is set.
                ServerActivity.this.serverList=(RecyclerView)findViewById(R.id.ls_servers_list_light);
                LinearLayoutManager layoutManager =new LinearLayoutManager(ServerActivity.this);
                ServerActivity.this.serverList.setLayoutManager(layoutManager);
                ServerActivity.this.serverList.setAdapter(adapter);

            } catch (Exception ex) {
                // Shows the failure message; certificates parsed before the failure stay in certs.
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Binds ServerInfo rows to server_list_item views and turns a tap into a saved selection in
     * lineInfo.
     */
    private class ServerAdapter extends RecyclerView.Adapter<ServerActivity.ServerViewHolder> {
        private List<ServerInfo> servers;
        private TextView titleView;

        public ServerAdapter(List<ServerInfo> servers) {
            this.servers = servers;
        }

        @NonNull
        @Override
        public ServerActivity.ServerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_list_item, parent, false);
            return new ServerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ServerViewHolder holder, int pos) {
            // pos indexes the list passed in at construction; the adapter never changes that list.
            final ServerInfo si = servers.get(pos);
            Log.d("getView >", String.valueOf(pos) + si.getTitle());
            titleView = holder.itemView.findViewById(R.id.tv_server_title);
            titleView.setText(si.getTitle());
            titleView.setTextColor(getResources().getColor(R.color.colorLightText));
            ImageView state = holder.itemView.findViewById(R.id.iv_signal_strength);
            // Every row shows the full-signal icon; the server's status value is not used here.
            state.setBackgroundResource(R.drawable.ic_signal_full);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Settings are written only while no VPN is connected; when one is,
                            // the tap just closes the screen.
                            if (!AppGlobals.vpnConnected) {
                                    holder.itemView.setBackgroundColor(getResources().getColor(R.color.colorSelectItem));
                                    ((TextView) holder.itemView.findViewById(R.id.tv_server_title)).setTextColor(getResources().getColor(R.color.colorDarkText));

                                    lineInfo.put("id", si.getId());
                                    lineInfo.put("serverTitle", si.getTitle());
                                    lineInfo.put("serverHost", si.getHost());
                                    lineInfo.put("status", si.getStatus());
                                    lineInfo.put("protocol", si.getProtocol());
                                    lineInfo.put("ovpnPort", si.getPort());
                                    // Looks up the certificate by the server's pool id; if none
                                    // matches, the exception from the call that follows is shown
                                    // as a toast and nothing more is written.
                                    CertEntry cert = certs.get(si.getCertPoolId());
                                    // Fills the placeholders in the certificate text; for example,
                                    // "remote %host% %port%" with host "h" and port "1194" becomes
                                    // "remote h 1194".
                                    String ovpn = cert.getContent().replace("%host%", si.getHost()).replace("%port%", si.getPort());
                                    lineInfo.put("certId",cert.getId());
                                    lineInfo.put("certContent", ovpn);
                                    lineInfo.put("certKeyPwd", cert.getKeyPassword());
                                    lineInfo.put("isRadius",si.getIsRadius());
                                    // shareGroupId is stored only for isRadius -1, matching how it
                                    // was parsed.
                                    if(-1==si.getIsRadius()){
                                        lineInfo.put("shareGroupId",si.getShareGroupId());
                                    }
                                    // Called after all puts, so the stored values are persisted
                                    // together once the entry is complete.
                                    lineInfo.save();
                            }

                        } catch (Exception ef) {
                            // Shows the failure message; the code that follows still closes the
                            // activity.
                            Toast.makeText(getApplicationContext(), ef.getMessage() , Toast.LENGTH_SHORT).show();
                        }
                        // The screen closes after every tap, whether or not the selection was
                        // saved.
                        finish();
                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);

                    }
                });
        }


        @Override
        public int getItemCount() {
            return servers.size();
        }
    }
}
