/*
 * Checks the agent's verify command 1401 against a file written under the host's data directory.
 * The expected checksum and size are computed from the same bytes that were written. verify builds
 * the command packet through the inherited send, and failure asserts the shape every failed answer
 * shares before returning its message, so each case only has to check the text. The cases cover a
 * match, a wrong checksum, a wrong size, a folder, a missing file, an unknown component and a
 * component that is not a virtual file system.
 */
package atg.deployment.agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.deployment.common.RConstants;
import atg.deployment.common.ResourceUtil;
import atg.deployment.common.Status;
import atg.deployment.example.AgentHost;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Test;

/**
 * J9: verify file 1401 against a file in the host's document file system.
 */
public class FileVerifyTest extends HostTestCase
{
  /**
   * The checksum and size travel as Long objects; the rest of the packet gets the defaults that
   * send fills in, such as deployment d1 and cluster c1.
   */
  Status verify(String pFileSystem, String pFile, long pChecksum, long pSize) throws Exception {
    return send(1401, "DPLY_CMD_VERIFY_FILE_CHECKSUM_COMPONENT_PATH", pFileSystem, "DPLY_CMD_VERIFY_FILE_PATH", pFile,
      "DPLY_CMD_VERIFY_FILE_CHECKSUM", Long.valueOf(pChecksum), "DPLY_CMD_VERIFY_FILE_SIZE", Long.valueOf(pSize));
  }

  /** Checks the status failed verifying the file and returns its one failure message. */
  static String failure(Status pStatus, String pFile) {
    assertEquals(1402, pStatus.getState());
    assertEquals(1, pStatus.getFailureMessages().size());
    Status.FailureMessage m = (Status.FailureMessage) pStatus.getFailureMessages().get(0);
    assertEquals(pFile, m.getFilePath());
    return m.getMessage();
  }

  @Test
  public void verifiesFile() throws Exception {
    byte[] bytes = "blue shirt".getBytes(UTF_8);
    // The file is written as documents/img/p1.txt in the data directory, and the commands below
    // name it /img/p1.txt within the documents file system.
    File file = new File(mDataDir, "documents/img/p1.txt");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    CRC32 crc = new CRC32();
    crc.update(bytes);
    // The expected value is the CRC32 of exactly the written bytes, so sum + 1 can never match.
    long sum = crc.getValue();
    String docs = AgentHost.DOCUMENTS;

    // matching checksum and size; the absent last-modified time (0) is not compared
    Status passed = verify(docs, "/img/p1.txt", sum, bytes.length);
    assertEquals(1403, passed.getState());
    assertNull(passed.getFailureMessages());
    assertEquals("the agent's own status is untouched", 1, mAgent.getState());

    // Each mismatch is reported on its own: a wrong checksum names the actual checksum and says
    // nothing about size.
    String m = failure(verify(docs, "/img/p1.txt", sum + 1, bytes.length), "/img/p1.txt");
    assertTrue(m, m.contains("checksum is " + sum) && !m.contains("size"));
    // A size one too large names the actual size, 10 bytes for "blue shirt" in UTF-8, and says
    // nothing about the checksum.
    m = failure(verify(docs, "/img/p1.txt", sum, bytes.length + 1), "/img/p1.txt");
    assertTrue(m, m.contains("size is " + bytes.length) && !m.contains("checksum"));
    // A folder fails even with checksum and size both 0.
    m = failure(verify(docs, "/img", 0, 0), "/img");
    assertTrue(m, m.contains("folder"));
    // These two failures are compared as whole formatted resource texts; the missing-file text
    // takes the path and the file system name.
    assertEquals(ResourceUtil.format(RConstants.FILE_DOES_NOT_EXIST, "/img/p2.txt", docs),
      failure(verify(docs, "/img/p2.txt", sum, bytes.length), "/img/p2.txt"));
    assertEquals(ResourceUtil.format(RConstants.ESM_DEST_NOT_FOUND, "/atg/example/NoFiles"),
      failure(verify("/atg/example/NoFiles", "/img/p1.txt", sum, bytes.length), "/img/p1.txt"));
    m = failure(verify(AgentHost.CATALOG, "/img/p1.txt", sum, bytes.length), "/img/p1.txt");
    assertTrue(m, m.contains("not a virtual file system"));
  }
}
