/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes an EAS WBXML document. Tags are page &lt;&lt; 6 | token; a tag is written when its
 * content (or its end) is known, with 0x40 set when it has content.
 */
public class Serializer {
    private static final int SWITCH_PAGE = 0x00;
    private static final int END = 0x01;
    private static final int STR_I = 0x03;
    private static final int CONTENT = 0x40;

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private int mPage;
    private int mPendingTag = -1;
    private int mDepth;

    public Serializer() {
        // WBXML 1.3, unknown public id, UTF-8, empty string table.
        mOut.write(0x03);
        mOut.write(0x01);
        mOut.write(0x6A);
        mOut.write(0x00);
    }

    private void writePendingTag(boolean hasContent) {
        if (mPendingTag < 0) {
            return;
        }
        int page = mPendingTag >> 6;
        if (page != mPage) {
            mOut.write(SWITCH_PAGE);
            mOut.write(page);
            mPage = page;
        }
        mOut.write((mPendingTag & 0x3F) | (hasContent ? CONTENT : 0));
        mPendingTag = -1;
    }

    public Serializer start(int tag) {
        writePendingTag(true);
        mPendingTag = tag;
        mDepth++;
        return this;
    }

    public Serializer text(String text) {
        writePendingTag(true);
        mOut.write(STR_I);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        mOut.write(bytes, 0, bytes.length);
        mOut.write(0x00);
        return this;
    }

    public Serializer end() {
        if (mPendingTag >= 0) {
            writePendingTag(false);
        } else {
            mOut.write(END);
        }
        mDepth--;
        return this;
    }

    /**
     * @throws IOException when a started tag has not been ended.
     */
    public void done() throws IOException {
        if (mDepth != 0) {
            throw new IOException("Unbalanced WBXML document, depth " + mDepth);
        }
    }

    public byte[] toByteArray() {
        return mOut.toByteArray();
    }
}
