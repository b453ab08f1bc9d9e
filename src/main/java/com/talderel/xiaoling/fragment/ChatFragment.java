/*
 * Opens a group conversation for a ling. newInstance joins the group chat, then points the
 * activity's intent at a conversation URI whose targetId is the ling id, before returning a new
 * fragment. For example, lingId 42 gives "...group?targetId=42".
 */
package com.talderel.xiaoling.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.module.RongModule;

import io.rong.imkit.fragment.ConversationFragment;

public class ChatFragment extends ConversationFragment {

    public static ChatFragment newInstance(Activity ctx, MyLingInfo ling)
    {

        RongModule.getInstance(ctx).joinGroupChat(ling.lingId, ling.topic);

        String prex = "rong://com.talderel.xiaoling/conversation/group?targetId=";

        Uri uri = Uri.parse(prex+ ling.lingId);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ctx.setIntent(intent);

        return new ChatFragment();
    }

}
