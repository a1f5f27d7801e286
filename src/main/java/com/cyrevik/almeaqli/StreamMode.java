/*
 * Whether tracks are streamed or downloaded; STREAM is the stored default.
 */
package com.cyrevik.almeaqli;

enum StreamMode {
    STREAM, DOWNLOAD
}
