/*
 * Builds a deployment agent inside a fresh Nucleus for an example setup. Two file-backed H2
 * databases sit behind one switching data source, and that data source feeds the catalog
 * repository. A separate H2 database backs the profile repository, which a secured repository
 * wraps. A switchable local file system maps the data store names A and B to config roots, and the
 * agent gets these switchables along with a manifest manager, a file deployment server and an SCI
 * service that each listen to the other's events. start must run before getAgent or stop, because
 * both read the fields it fills.
 */
package atg.deployment.example;

import atg.adapter.gsa.GSARepository;
import atg.adapter.secure.GenericSecuredRepository;
import atg.deployment.agent.DeployedConfigPublishingAgentInitializer;
import atg.deployment.agent.DeploymentAgent;
import atg.deployment.agent.DeploymentMethodInvocationPolicy;
import atg.deployment.agent.DeploymentMethodInvocationPolicyImpl;
import atg.deployment.agent.DeploymentMethodInvocationService;
import atg.deployment.agent.PublishingAgentInitializer;
import atg.deployment.agent.RMIClientAgentTransport;
import atg.deployment.agent.Switchable;
import atg.deployment.file.FileDeploymentHandlerImpl;
import atg.deployment.file.FileDeploymentServer;
import atg.deployment.manifest.ManifestManager;
import atg.deployment.sci.SelectiveCacheInvalidationAgentService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceMap;
import atg.service.jdbc.SelectiveCacheInvalidationSwitchingDataSource;
import atg.service.jdbc.SwitchingDataSource;
import atg.vfs.LocalFileSystem;
import atg.vfs.switchable.SwitchableLocalFileSystem;

import com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean;
import com.arjuna.common.internal.util.propertyservice.BeanPopulator;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.h2.jdbcx.JdbcDataSource;

/**
 * The host's part: runs the two initializers, registers the agent and the components it works on in a
 * new global Nucleus, binds the RMI transport in a registry and serves the agent's admin page. Settings
 * are system properties: atg.dynamo.data-dir (default ./data), agent.rmi.port (8860), agent.admin.port
 * (8861), agent.file.port (8810, shown on the agent status) and agent.sci (true: the switching data source is
 * the SCI-enabled one, given to the agent directly as a switchable data store).
 */
public class AgentHost
{
  /**
   * Nucleus paths under which start registers components; callers resolve them through getNucleus,
   * as getAgent does with AGENT.
   */
  public static final String AGENT = "/atg/epub/DeploymentAgent";
  public static final String CATALOG = "/atg/example/CatalogRepository";
  public static final String PROFILES = "/atg/example/ProfileRepository";
  public static final String SECURED_PROFILES = "/atg/example/SecuredProfileRepository";
  public static final String SWITCHING_DATA_SOURCE = "/atg/example/SwitchingDataSource";
  public static final String CONFIG_FILES = "/atg/example/ConfigFileSystem";
  public static final String DOCUMENTS = "/atg/example/DocumentFileSystem";

  /**
   * Set only by start, so getNucleus returns null and getAgent or stop throw NullPointerException
   * before it runs.
   */
  Nucleus mNucleus;
  Registry mRegistry;
  Server mAdminServer;

  public Nucleus getNucleus() { return mNucleus; }

  public DeploymentAgent getAgent() { return (DeploymentAgent) mNucleus.resolveName(AGENT); }

  /** Starts the host in this process until it is killed. */
  public static void main(String[] pArgs) throws Exception {
    new AgentHost().start();
    // Reads the same properties with the same defaults as start, so the printed ports match those
    // bound.
    System.out.println("agent host started: RMI port " + Integer.getInteger("agent.rmi.port", 8860)
      + ", admin page http://localhost:" + Integer.getInteger("agent.admin.port", 8861) + "/");
  }

  /** Registers and starts every component. */
  public void start() throws Exception {
    File dataDir = new File(System.getProperty("atg.dynamo.data-dir", "data")).getAbsoluteFile();
    // Written back before the initializers run, so any later reader of the property gets the
    // absolute path rather than one relative to the working directory.
    System.setProperty("atg.dynamo.data-dir", dataDir.getPath());
    new PublishingAgentInitializer().initialize();
    new DeployedConfigPublishingAgentInitializer().initialize();
    mNucleus = new Nucleus();

    TransactionManager tm = transactionManager(dataDir);
    mNucleus.addComponent("/atg/dynamo/transaction/TransactionManager", tm);

    ServiceMap dataSources = new ServiceMap();
    // A and B are the data store names; the config file system below uses the same two names.
    dataSources.put("A", h2(new File(dataDir, "db/switchingA")));
    dataSources.put("B", h2(new File(dataDir, "db/switchingB")));
    boolean sci = Boolean.getBoolean("agent.sci");
    // Boolean.getBoolean is true only when the property equals "true", ignoring case; the SCI
    // variant is the one later cast to Switchable.
    SwitchingDataSource switching = sci ? new SelectiveCacheInvalidationSwitchingDataSource() : new SwitchingDataSource();
    switching.setDataSources(dataSources);
    mNucleus.addComponent(SWITCHING_DATA_SOURCE, switching);

    GSARepository catalog = new GSARepository();
    catalog.setDataSource(switching);
    catalog.setCacheSwitchHot(true);
    catalog.setTransactionManager(tm);
    catalog.setDefinition("product=name,price,category:category;category=name");
    mNucleus.addComponent(CATALOG, catalog);

    GSARepository profiles = new GSARepository();
    profiles.setDataSource(h2(new File(dataDir, "db/profiles")));
    profiles.setTransactionManager(tm);
    profiles.setDefinition("user=login,email");
    mNucleus.addComponent(PROFILES, profiles);
    GenericSecuredRepository securedProfiles = new GenericSecuredRepository();
    securedProfiles.setRepository(profiles);
    mNucleus.addComponent(SECURED_PROFILES, securedProfiles);

    File deploymentConfig = new File(dataDir, "PublishingAgent/deploymentconfig");
    SwitchableLocalFileSystem configFiles = new SwitchableLocalFileSystem();
    configFiles.setDataStoreNames(new String[] { "A", "B" });
    // Roots pair with names by position: A gets live/config and B gets staging/config.
    configFiles.setDataStoreRoots(new File[] { new File(deploymentConfig, "live/config"), new File(deploymentConfig, "staging/config") });
    mNucleus.addComponent(CONFIG_FILES, configFiles);

    LocalFileSystem documents = new LocalFileSystem();
    documents.setRoot(new File(dataDir, "documents"));
    mNucleus.addComponent(DOCUMENTS, documents);

    ManifestManager manifests = new ManifestManager();
    manifests.setDirectory(new File(dataDir, "manifests"));
    mNucleus.addComponent("/atg/epub/DeploymentManifestManager", manifests);

    FileDeploymentServer fileServer = new FileDeploymentServer();
    fileServer.setPort(Integer.getInteger("agent.file.port", 8810).intValue());
    fileServer.setFileDeploymentHandler(new FileDeploymentHandlerImpl());
    mNucleus.addComponent("/atg/epub/file/FileDeploymentServer", fileServer);

    SelectiveCacheInvalidationAgentService sciService = new SelectiveCacheInvalidationAgentService();
    mNucleus.addComponent("/atg/epub/SelectiveCacheInvalidationAgentService", sciService);

    DeploymentAgent agent = new DeploymentAgent();
    agent.setDataDirectory(new File(dataDir, "agent"));
    agent.setTransactionManager(tm);
    agent.setManifestManager(manifests);
    agent.setFileDeploymentServer(fileServer);
    agent.setSCIAgentService(sciService);
    // With SCI on, the switching data source reaches the agent only as a switchable data store.
    // Otherwise it goes through setSwitchingDataSources, and only the config files are switchable.
    if (sci) {
      agent.setSwitchableDataStores(new Switchable[] { (Switchable) switching, configFiles });
    } else {
      agent.setSwitchingDataSources(new SwitchingDataSource[] { switching });
      agent.setSwitchableDataStores(new Switchable[] { configFiles });
    }
    mNucleus.addComponent(AGENT, agent);
    // The two registrations link the SCI service and the agent both ways: the agent hears shadow
    // updates, and the service hears deployment events.
    sciService.addShadowUpdateEventListener(agent);
    agent.addDeploymentEventListener(sciService);

    // The catalog is both the repository and the object whose invalidateCaches method is named,
    // tied to the APPLY_COMPLETE state. The service only receives events once it is added as an
    // agent listener at the end of this block.
    DeploymentMethodInvocationPolicyImpl policy = new DeploymentMethodInvocationPolicyImpl();
    policy.setDeploymentState("APPLY_COMPLETE");
    policy.setRepository(catalog);
    policy.setObject(catalog);
    policy.setMethodName("invalidateCaches");
    DeploymentMethodInvocationService invocations = new DeploymentMethodInvocationService();
    invocations.setDeploymentMethodInvocationPolicies(new DeploymentMethodInvocationPolicy[] { policy });
    invocations.setLoggingDebug(true);
    mNucleus.addComponent("/atg/epub/DeploymentMethodInvocationService", invocations);
    agent.addDeploymentEventListener(invocations);

    RMIClientAgentTransport transport = new RMIClientAgentTransport();
    transport.setDeploymentAgent(agent);
    mNucleus.addComponent("/atg/epub/RMIClientAgentTransport", transport);
    // createRegistry throws if the port is already exported in this process, which is why stop
    // unexports the registry.
    mRegistry = LocateRegistry.createRegistry(Integer.getInteger("agent.rmi.port", 8860).intValue());
    // rebind replaces any earlier binding of the name instead of failing.
    mRegistry.rebind("RMIClientAgentTransport", transport);

    // Binding to localhost makes the admin page reachable only from this machine.
    mAdminServer = new Server(new java.net.InetSocketAddress("localhost", Integer.getInteger("agent.admin.port", 8861).intValue()));
    ServletContextHandler context = new ServletContextHandler();
    // The agent's admin servlet answers every path under the root.
    context.addServlet(new ServletHolder(agent.getAdminServlet()), "/*");
    mAdminServer.setHandler(context);
    mAdminServer.start();
  }

  /** Stops the admin page and the RMI registry, so a new host can start in the same process. */
  public void stop() throws Exception {
    // Neither the Nucleus nor the static transaction manager is touched, so a later host shares
    // the same transaction manager.
    mAdminServer.stop();
    ((RMIClientAgentTransport) mNucleus.resolveName("/atg/epub/RMIClientAgentTransport")).stopService();
    // Forcing the unexport ends it even while calls are in progress, freeing the port for the next
    // createRegistry.
    UnicastRemoteObject.unexportObject(mRegistry, true);
  }

  /**
   * Shared by every host in the process; read and written only inside the synchronized
   * transactionManager method.
   */
  static TransactionManager sTransactionManager;

  /**
   * The transaction manager, one per process: its object store is kept in the data directory of
   * the first host.
   */
  public static synchronized TransactionManager transactionManager(File pDataDir) {
    // Only the first call configures and creates the manager. Later calls ignore pDataDir, so a
    // host with another data directory still uses the first host's tx-object-store.
    if (sTransactionManager == null) {
      String store = new File(pDataDir, "tx-object-store").getPath();
      // The default bean instance (null name) and the two named instances all get the same
      // directory before the transaction manager is obtained.
      String[] beans = { null, "communicationStore", "stateStore" };
      for (int i = 0; i < beans.length; i++)
        BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, beans[i]).setObjectStoreDir(store);
      sTransactionManager = com.arjuna.ats.jta.TransactionManager.transactionManager();
    }
    return sTransactionManager;
  }

  /** An H2 database in a file. */
  static DataSource h2(File pFile) {
    JdbcDataSource ds = new JdbcDataSource();
    // The URL is jdbc:h2: followed by the path, for example /x/data/db/profiles gives
    // jdbc:h2:/x/data/db/profiles; start always passes absolute paths. No user or password is set.
    ds.setURL("jdbc:h2:" + pFile.getPath());
    return ds;
  }
}
