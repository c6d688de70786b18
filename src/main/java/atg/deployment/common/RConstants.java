package atg.deployment.common;

/**
 * Log and exception message patterns of the deployment agent. Each one is a
 * java.text.MessageFormat pattern, filled in with ResourceUtil.format or logged as is.
 */
public final class RConstants {

  /** A local-agent status that lost to a newer one at startup: {0} the status. */
  public static final String MULTIPLE_AGENT_STATUSES =
    "More than one agent status was found in the data directory; ignoring {0}";

  /** The agent started with a status left in an active state: {0} the state name. */
  public static final String ODD_AGENT_STATUS =
    "The agent status was left in the active state {0} when the agent stopped; it is now in error";

  /** Logged as is when a deployment event listener throws. */
  public static final String EVENT_RUNTIME =
    "A deployment event listener failed with a runtime exception";

  /** An unknown command code: {0} the command, {1} the sending server. */
  public static final String UNKNOWN_DEPLOYMENT_COMMAND =
    "Unknown deployment command {0} received from server {1}";

  /** A snapshot initialization: {0} the old snapshot, {1} the new one, {2} the cluster ID. */
  public static final String SNAPSHOT_INITIALIZATION =
    "Initializing the deployed snapshot from {0} to {1} for cluster {2}";

  /** A reset command: {0} the user, {1} the sending server. */
  public static final String AGENT_RESET =
    "The agent was reset by user {0} from server {1}";

  /** Logged as is when the manifest stream cannot be closed. */
  public static final String ERR_CLOSING_MANIFEST_STREAM =
    "Could not close the manifest stream";

  /** Logged as is when reverting the switchable data stores fails. */
  public static final String ERROR_REVERTING_PREPARE =
    "Could not revert the prepared switch of the data stores";

  /** A stop of a committed deployment: {0} the deployed snapshot that is dropped. */
  public static final String SNAPSHOT_REVERT_FROM_INTERRUPT =
    "The committed deployment was stopped; the deployed snapshot {0} is no longer trusted and is cleared";

  /** A file to verify is missing: {0} the file path, {1} the file system path. */
  public static final String FILE_DOES_NOT_EXIST =
    "The file {0} does not exist in the file system {1}";

  /** Logged as is when preparing the switch of the data stores fails. */
  public static final String ERROR_PREPARE_SWITCH =
    "Could not prepare the switch of the data stores";

  /** A full deployment left files behind: {0} the file system. */
  public static final String FILES_NOT_DELETED =
    "Not all files could be deleted from the file system {0}";

  /** A destination that does not resolve: {0} the Nucleus path. */
  public static final String ESM_DEST_NOT_FOUND =
    "The deployment destination {0} was not found";

  /** A repository destination of the wrong kind: {0} the path, {1} its class. */
  public static final String ESM_REPO_NOT_GSA =
    "The repository destination {0} is a {1}, not a GSA repository";

  /** A shadow that could not be made: {0} the destination path. */
  public static final String ESM_ERR_CREATING_SHADOW =
    "Could not create the shadow of the destination {0}";

  /** A file system destination of the wrong kind: {0} the path, {1} its class. */
  public static final String ESM_VFS_NOT_VFS =
    "The file system destination {0} is a {1}, not a virtual file system";

  /** A switching data source without exactly two data sources: {0} its name, {1} its map. */
  public static final String ESM_SDS_NOT_TWO =
    "The switching data source {0} must have exactly two data sources, but has {1}";

  /** A repository without a switching data source: {0} the repository. */
  public static final String ESM_DS_NOT_SDS =
    "The data source of the repository {0} is not a switching data source";

  /** A status file that cannot be read at startup: {0} the file. */
  public static final String UNREADABLE_STATUS_FILE =
    "Could not read the status file {0}; it is skipped";

  private RConstants() {
  }
}
