package atg.deployment.common;

import java.io.Serializable;

/**
 * Position of an apply in the flattened list of manifest streams: the streams in apply order with
 * their sizes, the absolute index of the current operation over all of them, and the transaction
 * batch size. Saved in the agent status so a failed apply can be resumed.
 */
public class ApplyCursor implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Stream ids in apply order. */
  String[] mStreams;
  /** Number of operations in each stream. */
  int[] mSizes;
  /** Index of the current operation over all streams. */
  int mAbsoluteIndex;
  /** Operations per transaction. */
  int mBatchSize;
  /** Index in mStreams of the stream holding the absolute index (-1 before computing). */
  int mStreamIndex = -1;
  /** Position of the absolute index within that stream (-1 before computing). */
  int mStreamPosition = -1;

  public void setStreams(String[] pStreams) { mStreams = pStreams; }

  public void setSizes(int[] pSizes) { mSizes = pSizes; }

  public int getAbsoluteIndex() { return mAbsoluteIndex; }
  public void setAbsoluteIndex(int pAbsoluteIndex) { mAbsoluteIndex = pAbsoluteIndex; }

  public int getBatchSize() { return mBatchSize; }
  public void setBatchSize(int pBatchSize) { mBatchSize = pBatchSize; }

  //-------------------------------------
  /** Returns the index of the stream in the stream list, or -1. */
  int indexOf(String pStreamId) {
    for (int i = 0; mStreams != null && i < mStreams.length; i++) {
      if (mStreams[i] != null && mStreams[i].equals(pStreamId))
        return i;
    }
    return -1;
  }

  /** Returns the size of the i-th stream; 0 when no size is known. */
  int sizeAt(int pIndex) {
    if (mSizes == null || pIndex < 0 || pIndex >= mSizes.length)
      return 0;
    return mSizes[pIndex];
  }

  //-------------------------------------
  /**
   * Returns the absolute index at which the stream starts (the sizes of the streams before it
   * added up), or -1 when the cursor has no such stream.
   */
  public int getStreamOffset(String pStreamId) {
    int index = indexOf(pStreamId);
    if (index < 0)
      return -1;
    int offset = 0;
    for (int i = 0; i < index; i++)
      offset += sizeAt(i);
    return offset;
  }

  /** Returns the size of the stream, or -1 when the cursor has no such stream. */
  public int getStreamSize(String pStreamId) {
    int index = indexOf(pStreamId);
    if (index < 0)
      return -1;
    return sizeAt(index);
  }

  //-------------------------------------
  /** Moves to the next operation, recomputing the stream position when asked. */
  public void increment(boolean pRecompute) {
    mAbsoluteIndex++;
    if (pRecompute)
      computeStreamPosition();
  }

  //-------------------------------------
  /**
   * Finds the stream holding the absolute index and the position within it. Past the last
   * operation the stream index is the number of streams; without streams both are -1.
   */
  public void computeStreamPosition() {
    if (mStreams == null) {
      mStreamIndex = -1;
      mStreamPosition = -1;
      return;
    }
    int offset = 0;
    for (int i = 0; i < mStreams.length; i++) {
      int size = sizeAt(i);
      if (mAbsoluteIndex < offset + size) {
        mStreamIndex = i;
        mStreamPosition = mAbsoluteIndex - offset;
        return;
      }
      offset += size;
    }
    mStreamIndex = mStreams.length;
    mStreamPosition = mAbsoluteIndex - offset;
  }

  //-------------------------------------
  /** Makes this cursor a copy of the other one. */
  public void copyFrom(ApplyCursor pOther) {
    mStreams = (pOther.mStreams == null) ? null : (String[]) pOther.mStreams.clone();
    mSizes = (pOther.mSizes == null) ? null : (int[]) pOther.mSizes.clone();
    mAbsoluteIndex = pOther.mAbsoluteIndex;
    mBatchSize = pOther.mBatchSize;
    mStreamIndex = pOther.mStreamIndex;
    mStreamPosition = pOther.mStreamPosition;
  }

  //-------------------------------------
  public String toString() {
    StringBuffer b = new StringBuffer("ApplyCursor[index=");
    b.append(mAbsoluteIndex);
    if (mStreams != null && mStreamIndex >= 0 && mStreamIndex < mStreams.length) {
      b.append(" at ").append(mStreams[mStreamIndex]).append('#').append(mStreamPosition);
    }
    b.append(" batch=").append(mBatchSize);
    b.append(" streams=");
    if (mStreams == null) {
      b.append("none");
    } else {
      for (int i = 0; i < mStreams.length; i++) {
        if (i > 0)
          b.append(',');
        b.append(mStreams[i]).append(':').append(sizeAt(i));
      }
    }
    b.append(']');
    return b.toString();
  }
}
