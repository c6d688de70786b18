package atg.deployment.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * The operations of one manifest stream (ra, ru, rcd, rr, va, vu, vr) in file order; each
 * operation is the array of its tab-separated fields.
 */
public class ObjectStore
{
  String mId;
  List mObjects;

  ObjectStore(String pId, List pObjects) {
    mId = pId;
    mObjects = new ArrayList(pObjects);
  }

  /** The stream id. */
  public String getId() {
    return mId;
  }

  /** The number of operations in the stream. */
  public int getObjectCount() {
    return mObjects.size();
  }

  /** The fields of the operation at the given index. */
  String[] getFields(int pIndex)
    throws ManifestException
  {
    if (pIndex < 0 || pIndex >= mObjects.size())
      throw new ManifestException("no operation " + pIndex + " in stream " + mId
                                  + " (" + mObjects.size() + " operations)");
    return (String[]) mObjects.get(pIndex);
  }
}
