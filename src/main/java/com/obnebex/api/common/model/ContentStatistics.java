/*
 * Holds measured text statistics for one piece of content on top of BasePersistentModel, keyed by
 * the same content id, hash, version id and vocab id strings as ContentConcepts. Counts are
 * BigInteger fields that stay null until set. Ratios, averages and scores are double fields that
 * read 0.0 until set, so a zero cannot be told apart from a value never filled in. Every setter
 * only stores its argument, and no field is derived from another inside this class.
 */
package com.obnebex.api.common.model;

import java.math.BigInteger;
import java.util.List;

public class ContentStatistics extends BasePersistentModel {
    private String contentId;
    private String hash;
    private String versionId;
    private String vocabId;
    /**
     * Null until set, unlike the double fields below, so code doing arithmetic on it must handle
     * null before calling methods such as add or divide.
     */
    private BigInteger charLen;
    private BigInteger wordLen;
    private BigInteger senLen;
    private BigInteger parLen;
    /**
     * Stored independently of wsRatio, so callers must keep the two consistent themselves.
     */
    private BigInteger wsCount;
    private double wsRatio;
    /**
     * Not derived from charLen and wordLen: with charLen 500 and wordLen 100, this still reads
     * whatever was last set, not 5.0, until a caller stores it.
     */
    private double avgWordLen;
    private double avgSenLenChars;
    private double avgSenLenWords;
    private double avgParLenChars;
    private double avgParLenWords;
    private double avgParLenSens;
    /**
     * These seven scores are opaque doubles here: nothing bounds their range, and negative or NaN
     * values are stored unchanged.
     */
    private double fkGrade;
    private double fReading;
    private double smog;
    private double gfi;
    private double bormuth;
    private double coleLiau;
    private double daleChall;
    /**
     * Not checked against posTags; a posTags list of three entries with distinctPOS set to 5 is
     * accepted as is.
     */
    private BigInteger distinctPOS;
    /**
     * Null until set; the setter keeps the caller's list itself rather than copying it.
     */
    private List<PartsOfSpeech> posTags;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getVocabId() {
        return vocabId;
    }

    public void setVocabId(String vocabId) {
        this.vocabId = vocabId;
    }

    public BigInteger getWsCount() {
        return wsCount;
    }

    public void setWsCount(BigInteger wsCount) {
        this.wsCount = wsCount;
    }

    public double getWsRatio() {
        return wsRatio;
    }

    public void setWsRatio(double wsRatio) {
        this.wsRatio = wsRatio;
    }

    public BigInteger getCharLen() {
        return charLen;
    }

    public void setCharLen(BigInteger charLen) {
        this.charLen = charLen;
    }

    public BigInteger getWordLen() {
        return wordLen;
    }

    public void setWordLen(BigInteger wordLen) {
        this.wordLen = wordLen;
    }

    public BigInteger getSenLen() {
        return senLen;
    }

    public void setSenLen(BigInteger senLen) {
        this.senLen = senLen;
    }

    public BigInteger getParLen() {
        return parLen;
    }

    public void setParLen(BigInteger parLen) {
        this.parLen = parLen;
    }

    public double getAvgWordLen() {
        return avgWordLen;
    }

    public void setAvgWordLen(double avgWordLen) {
        this.avgWordLen = avgWordLen;
    }

    public double getAvgSenLenChars() {
        return avgSenLenChars;
    }

    public void setAvgSenLenChars(double avgSenLenChars) {
        this.avgSenLenChars = avgSenLenChars;
    }

    public double getAvgSenLenWords() {
        return avgSenLenWords;
    }

    public void setAvgSenLenWords(double avgSenLenWords) {
        this.avgSenLenWords = avgSenLenWords;
    }

    public double getAvgParLenChars() {
        return avgParLenChars;
    }

    public void setAvgParLenChars(double avgParLenChars) {
        this.avgParLenChars = avgParLenChars;
    }

    public double getAvgParLenWords() {
        return avgParLenWords;
    }

    public void setAvgParLenWords(double avgParLenWords) {
        this.avgParLenWords = avgParLenWords;
    }

    public double getAvgParLenSens() {
        return avgParLenSens;
    }

    public void setAvgParLenSens(double avgParLenSens) {
        this.avgParLenSens = avgParLenSens;
    }

    public double getFkGrade() {
        return fkGrade;
    }

    public void setFkGrade(double fkGrade) {
        this.fkGrade = fkGrade;
    }

    /**
     * The lowercase f after get keeps the JavaBeans property name as fReading, matching the field;
     * a getFReading spelling would map to FReading instead.
     */
    public double getfReading() {
        return fReading;
    }

    public void setfReading(double fReading) {
        this.fReading = fReading;
    }

    public double getSmog() {
        return smog;
    }

    public void setSmog(double smog) {
        this.smog = smog;
    }

    public double getGfi() {
        return gfi;
    }

    public void setGfi(double gfi) {
        this.gfi = gfi;
    }

    public double getBormuth() {
        return bormuth;
    }

    public void setBormuth(double bormuth) {
        this.bormuth = bormuth;
    }

    public double getColeLiau() {
        return coleLiau;
    }

    public void setColeLiau(double coleLiau) {
        this.coleLiau = coleLiau;
    }

    public double getDaleChall() {
        return daleChall;
    }

    public void setDaleChall(double daleChall) {
        this.daleChall = daleChall;
    }

    public BigInteger getDistinctPOS() {
        return distinctPOS;
    }

    public void setDistinctPOS(BigInteger distinctPOS) {
        this.distinctPOS = distinctPOS;
    }

    public List<PartsOfSpeech> getPosTags() {
        return posTags;
    }

    public void setPosTags(List<PartsOfSpeech> posTags) {
        this.posTags = posTags;
    }
}
