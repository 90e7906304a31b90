/*
 * Feeds the server ListView from the shared VPNService. The row count, names, addresses and
 * regions come from its server list, and the checkmark comes from its indexServer, which
 * MainActivity changes on a click. getView reuses row layouts through a ViewHolder kept in each
 * row's tag and picks a flag from the region code. getItem builds a connection Bundle for one
 * server from the account fields.
 */
package com.lorrilio.freegate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class ServerAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Read on every call rather than copied, so the count and rows follow the service's current
     * list.
     */
    private VPNService data;

    public ServerAdapter(Context _context, VPNService _data)
    {
        context = _context;
        data = _data;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return data.serverCount();
    }

    @Override
    public long getItemId(int position)
    {
        // Ids equal positions, since servers carry no separate key here.
        return position;
    }

    /**
     * The password is the member string's first 20 characters, or all of a shorter one.
     * Without nickname or expiration, the UUID becomes the username and expiration stays empty.
     */
    @Override
    public Object getItem(int position)
    {
        Bundle newbundle = new Bundle();

        String gateway =  data.serverAddressAtIndex(position);
        String serverName = data.serverNameAtIndex(position);
        String member = "";
        String expiration = "";
        try {
            // Both lookups share one try, so a nickname without an expiration still ends in the
            // catch, and the UUID replaces the nickname as the username; a null accountInfoObject
            // also lands there.
            member = data.accountInfoObject.getString("nickname");
            expiration = data.accountInfoObject.getString("expiration");
        } catch (Exception e) {
            member = data.getUUID();
            e.printStackTrace();
        }
        String password = member.substring(0, Math.min(20, member.length()));

        newbundle.putString("gateway", gateway);
        newbundle.putString("username", member);
        newbundle.putString("password", password);
        newbundle.putString("expiration", expiration);
        newbundle.putString("name", serverName);
        return newbundle;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        ViewHolder viewHolder;
        if(convertView==null)
        {
            viewHolder=new ViewHolder();
            convertView=layoutInflater.inflate(R.layout.server_list_cell, null);

            viewHolder.image=convertView.findViewById(R.id.image_icon_in_cell);
            viewHolder.title=convertView.findViewById(R.id.title_server_in_cell);
            viewHolder.checkon=convertView.findViewById(R.id.checkmark_server_in_cell);
            // The holder rides in the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(viewHolder);
        }else
        {
            viewHolder=(ViewHolder)convertView.getTag();
        }

        try
        {
            // Region is read from the raw JSON entry at this position; equalsIgnoreCase lets "GB"
            // match "gb".
            JSONObject serverDict = (JSONObject) data.serverListArray.get(position);
            String regionString = serverDict.getString("region");
            if(regionString.equalsIgnoreCase("gb"))
            {
                viewHolder.image.setImageResource(R.drawable.flag_gb);
            }
            else if(regionString.equalsIgnoreCase("us"))
            {
                viewHolder.image.setImageResource(R.drawable.flag_us);
            }
            else if(regionString.equalsIgnoreCase("de"))
            {
                viewHolder.image.setImageResource(R.drawable.flag_de);
            }
            else if(regionString.equalsIgnoreCase("au"))
            {
                viewHolder.image.setImageResource(R.drawable.flag_au);
            }
            else if(regionString.equalsIgnoreCase("jp"))
            {
                viewHolder.image.setImageResource(R.drawable.flag_jp);
            }
            else if(regionString.equalsIgnoreCase("kr"))
            {
                viewHolder.image.setImageResource(R.drawable.flag_kr);
            }
            else if(regionString.equalsIgnoreCase("sg"))
            {
                viewHolder.image.setImageResource(R.drawable.flag_sg);
            }
            else
            {
                viewHolder.image.setImageResource(R.drawable.flag_cn);
            }
        }
        catch (Exception e)
        {
            // missing or malformed region: the flag of an unlisted code, not a recycled row's
            viewHolder.image.setImageResource(R.drawable.flag_cn);
        }

        // The \r\n line break puts the address on a second line under the name.
        viewHolder.title.setText(data.serverNameAtIndex(position)+"\r\n"+data.serverAddressAtIndex(position));

        // Set on every bind, since a recycled row may still show another row's checkmark.
        viewHolder.checkon.setVisibility((data.indexServer==position?View.VISIBLE:View.INVISIBLE));

        return convertView;
    }

    /**
     * Caches the three child views of one cell.
     */
    public final class ViewHolder
    {
        public ImageView image;

        public TextView title;

        public ImageView checkon;
    }


}
