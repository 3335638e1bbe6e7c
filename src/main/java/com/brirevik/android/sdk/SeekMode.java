/*
 * Declares three seek modes as enum constants, with no behavior attached.
 */
package com.brirevik.android.sdk;

public enum SeekMode {
    AbsoluteCharacter,
    AbsoluteWord,
    SentenceStartByWord
}
