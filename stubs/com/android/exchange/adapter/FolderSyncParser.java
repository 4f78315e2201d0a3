/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.exchange.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.exchange.CommandStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a FolderSync response: each added folder becomes a mailbox row of the account, and the new
 * sync key is stored on the account.
 */
public class FolderSyncParser {
    public static final int FOLDER_DISPLAY_NAME = 0x1C7;
    public static final int FOLDER_SERVER_ID = 0x1C8;
    public static final int FOLDER_PARENT_ID = 0x1C9;
    public static final int FOLDER_TYPE = 0x1CA;
    public static final int FOLDER_STATUS = 0x1CC;
    public static final int FOLDER_CHANGES = 0x1CE;
    public static final int FOLDER_ADD = 0x1CF;
    public static final int FOLDER_DELETE = 0x1D0;
    public static final int FOLDER_UPDATE = 0x1D1;
    public static final int FOLDER_SYNC_KEY = 0x1D2;
    public static final int FOLDER_FOLDER_SYNC = 0x1D6;
    public static final int FOLDER_COUNT = 0x1D7;

    public static final Uri MAILBOX_URI = Uri.parse("content://" + EmailContent.AUTHORITY + "/mailbox");
    private static final int STATUS_OK = 1;
    /** Mailbox column of each folder tag; nextTag passes over the text of other tags, such as Count. */
    private static final Map<Integer, String> FOLDER_COLUMNS = new HashMap<Integer, String>();

    static {
        FOLDER_COLUMNS.put(FOLDER_SERVER_ID, "serverId");
        FOLDER_COLUMNS.put(FOLDER_PARENT_ID, "parentServerId");
        FOLDER_COLUMNS.put(FOLDER_DISPLAY_NAME, "displayName");
        FOLDER_COLUMNS.put(FOLDER_TYPE, "type");
    }

    private final ContentResolver mResolver;
    private final InputStream mIn;
    private final Account mAccount;

    public FolderSyncParser(Context context, ContentResolver resolver, InputStream in, Account account,
            boolean initialSync) {
        mResolver = resolver;
        mIn = in;
        mAccount = account;
    }

    /**
     * @throws CommandStatusException when the response's status is not success.
     */
    public void parse() throws IOException, CommandStatusException {
        Parser parser = new Parser(mIn);
        if (parser.nextTag() != FOLDER_FOLDER_SYNC) {
            throw new IOException("Not a FolderSync response");
        }
        String syncKey = null;
        List<ContentValues> added = new ArrayList<ContentValues>();
        ContentValues folder = null;
        for (int tag = parser.nextTag(); tag != Parser.END_DOCUMENT; tag = parser.nextTag()) {
            if (tag == FOLDER_STATUS) {
                int status = Integer.parseInt(parser.getValue());
                if (status != STATUS_OK) {
                    throw new CommandStatusException(status);
                }
            } else if (tag == FOLDER_SYNC_KEY) {
                syncKey = parser.getValue();
            } else if (tag == FOLDER_ADD) {
                folder = new ContentValues();
                folder.put("accountKey", mAccount.mId);
                added.add(folder);
            } else if (tag == FOLDER_UPDATE || tag == FOLDER_DELETE) {
                folder = null;
            } else if (FOLDER_COLUMNS.containsKey(tag)) {
                String value = parser.getValue();
                if (folder != null) {
                    folder.put(FOLDER_COLUMNS.get(tag), value);
                }
            }
        }
        for (ContentValues values : added) {
            mResolver.insert(MAILBOX_URI, values);
        }
        if (syncKey != null) {
            mAccount.mSyncKey = syncKey;
            ContentValues values = new ContentValues();
            values.put("syncKey", syncKey);
            mResolver.update(ContentUris.withAppendedId(Account.CONTENT_URI, mAccount.mId), values, null, null);
        }
    }
}
