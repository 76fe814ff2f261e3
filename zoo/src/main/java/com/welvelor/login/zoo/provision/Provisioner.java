/*
 * Asks a provisioning server which OSGi bundles this client needs and applies the answer.
 * provision collects the symbolic names and versions of bundles above START_LEVEL and wraps them
 * with installer and OS details. doProvision then POSTs that JSON with identity headers built from
 * the Authentication. The response is one stream that must be read strictly in order: a 4-byte
 * length, a JSON info block of that length, the bundle files back to back in sequence order, then
 * length-prefixed client data sections. processResponse uninstalls the listed bundles, writes and
 * installs the downloads, unpacks .gz files into a vb6 folder instead, exposes client data through
 * a registered Function service, and refreshes the framework when something was removed. The ctx
 * field, set by provision, is shared by these steps; when it is null nothing is uninstalled,
 * installed or registered, but files are still written.
 */
package com.welvelor.login.zoo.provision;

import com.welvelor.login.oauth.beans.Authentication;
import com.welvelor.login.oauth.beans.Environment;
import com.welvelor.login.oauth.oauth2.SupportAuthenticator;
import com.welvelor.login.oauth.support.oauth2.beans.OAuthSupportProperties;
import com.welvelor.login.utils.FolderUtils;
import com.welvelor.login.utils.HttpUtils;
import com.welvelor.login.utils.StringUtils;
import com.welvelor.login.utils.Version;
import com.welvelor.login.zoo.exceptions.UnknownUserException;
import com.welvelor.login.zoo.provision.beans.ProvisionBundle;
import com.welvelor.login.zoo.provision.interfaces.Progress;
import com.welvelor.login.zoo.provision.interfaces.ProgressMonitor;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;

import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.FrameworkWiring;

public class Provisioner {

  protected static Logger logger = Logger.getLogger("Candata");

  /**
   * Framework context stored by each provision call and read by remove, installBundle,
   * configureClientData and processResponse; null means running without a framework, as main does.
   */
  BundleContext ctx;

  static final String PIPE = "|";
  static final String NEW_LINE = "\n";

  /**
   * Bundles above this start level count as UI bundles, and their names and versions are sent to
   * the server as what is currently installed.
   */
  public static final int START_LEVEL = 6;

  /**
   * Start level given to every bundle installed here; since it is above START_LEVEL, these bundles
   * are reported back on the next provision call.
   */
  public static final int UI_START_LEVEL = 10;


  /**
   * MessageFormat pattern where {0} receives DEVEL_PART for a Test environment and {1} receives
   * SUPPORT_PART for support users, each otherwise empty. The candata.provision.url property
   * replaces the whole pattern, so an override needs both placeholders to keep varying by
   * environment and user.
   */
  static final String BASE_PROVISION_URL = System.getProperty("candata.provision.url", "https://app.{0}vendor.example/rx/{1}provision");
  static final String DEVEL_PART = "devel.";
  static final String SUPPORT_PART = "support/";
  static final String GZIP_EXTENSION = ".gz";

  /**
   * Manual run without an OSGi framework: paths point at fixed temp folders, authentication runs
   * on a computation thread, and provisioning posts an empty bundle list with a silent monitor.
   */
  public static void main(String[] args) {
    Display display = Display.getDefault();

    AtomicBoolean done = new AtomicBoolean();
    System.setProperty("candata.workingDir", "/tmp/candatatest");
    System.setProperty("candata.base.directory", "/tmp/repository");

    // doFinally sets done on success and on error alike, so the event loop below ends once
    // authentication and the provisioning it triggers have finished or failed.
    SupportAuthenticator.authenticate(OAuthSupportProperties.build("support.tester@mail.example"))
        .subscribeOn(Schedulers.computation())
        .doFinally(() -> done.set(true))
        .subscribe(auths -> {

          Provisioner service = new Provisioner();

          service.provision(null, getProgressMonitor(), auths.getTest()).blockingAwait();
        }, Throwable::printStackTrace);

    // SWT events must be dispatched on the thread that created the Display; the loop sleeps until
    // events arrive and returns early if the display is disposed.
    while (!done.get()) {
      if (display.isDisposed())
        return;
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  /**
   * Monitor that ignores every call, so provisioning can run without a UI.
   */
  private static ProgressMonitor getProgressMonitor() {
    return new ProgressMonitor() {
      @Override
      public void update(Progress progress) {
      }

      @Override
      public void configure(String taskName, int total) {
      }

      @Override
      public void complete() {}
    };
  }

  public Provisioner() {}

  /**
   * The reduce has a seed, so an empty stream (no context) still yields an info object with an
   * empty bundles array and a request is still made. For example, three bundles at start level 10
   * give a bundles array of three name and version objects; bundleCount only feeds the log line.
   */
  public Completable provision(BundleContext ctx, ProgressMonitor monitor, Authentication authentication) {
    this.ctx = ctx;

    monitor.configure("Checking for updates");

    AtomicInteger bundleCount = new AtomicInteger();
    Observable<Bundle> bundleObs = ctx == null ? Observable.empty() : Observable.fromArray(ctx.getBundles());

    return bundleObs
        .filter(this::isUIBundle)
        .doOnNext(bundle -> bundleCount.incrementAndGet())
        .map(this::toJSON)
        .reduce(new JSONArray(), (array, item) -> array.put(item))
        .map(bundles -> addInfo(bundles))
        .doOnSuccess(json -> logger.log(Level.INFO, "current bundle count: " + bundleCount.get()))
        .flatMapCompletable(data -> doProvision(monitor, authentication, data));
  }

  protected boolean isUIBundle(Bundle bundle) {
    //@formatter:off
    int startLevel = bundle.adapt(BundleStartLevel.class)
        .getStartLevel();
    return startLevel > START_LEVEL;
    //@formatter:on
  }

  /**
   * The whole exchange finishes before this returns, because join blocks on the request and its
   * handler, so the subject is already completed or failed when handed back. A 401 throws from the
   * handler instead of failing the subject, so join rethrows it wrapped in a CompletionException,
   * which becomes the error of the provision Completable.
   */
  protected Completable doProvision(ProgressMonitor monitor, Authentication authentication, JSONObject data) {
    CompletableSubject result = CompletableSubject.create();

    //@formatter:off
    logger.log(Level.INFO, "provision: " + data);
    HttpRequest request = buildRequest(authentication)
        .POST(HttpRequest.BodyPublishers.ofString(data.toString()))
        .build();
    HttpClient.newHttpClient()
        .sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
        .thenApplyAsync(response -> {
          int status = response.statusCode();
          if (status == 401) {
            throw new UnknownUserException(authentication.getEmail());
          }
          // Any status other than 200 or 401: the URL, both header sets and the body are gathered
          // into one message, printed, and passed on as the error.
          if (status != 200) {
            try (InputStream errorData = response.body()) {
              String headers = "URL: " + request.uri() + "\nRequest Headers\n"
                  + HttpUtils.headers(request) +
                  "\nResponse Headers\n" + HttpUtils.headers(response);

              // the body stream can only be read once
              String errorBody = new String(errorData.readAllBytes());

              System.err.println(
                  "Provision request failed.\n(" + response.statusCode() + ") " + errorBody
                      + "\n" + headers);

              result.onError(new RuntimeException("Provision request failed.\n(" + response.statusCode() + ") "
                  + errorBody + "\n" + headers));

            } catch (Exception e) {
              result.onError(e);
            }
          }
          else {
            try (InputStream responseData = response.body()) {
              // Exactly the prefixed number of bytes is read as the info JSON, leaving
              // responseData at the first bundle byte; a prefix of 0 gives an empty string and the
              // error below.
              String jsonBody = new String(responseData.readNBytes(getInfoLength(responseData)));

              if (jsonBody.length() == 0) {
                result.onError(new RuntimeException("Provision response was empty."));
              } else {
                JSONObject info = new JSONObject(jsonBody);

                // Everything after the info block is read through this wrapper, which is given the
                // monitor's progressUpdater, and it is closed together with the response stream.
                try (MonitoredInputStream monitored = new MonitoredInputStream(responseData, monitor.progressUpdater())) {
                  processResponse(authentication, monitored, info, monitor);
                }

                // Completion is signalled only after all bundles and client data were handled; any
                // exception from processResponse fails the subject instead.
                result.onComplete();
              }
            } catch (Exception e) {
              e.printStackTrace();
              result.onError(e);
            }

          }
          return null;
        })
        .join();
    //@formatter:on

    return result;
  }

  /**
   * rxId is sent only once a previous response supplied an instanceId, which processResponse
   * stores on the Authentication; the impersonation header is added only when an email is set.
   */
  protected HttpRequest.Builder buildRequest(Authentication authentication) {
    //@formatter:off
    HttpRequest.Builder builder = HttpRequest.newBuilder()
        .uri(getURI(authentication))
        .header("Content-Type", "application/json")
        .header("X-CG-Company", authentication.getCompany().getName())
        .header("X-CG-Realm", authentication.getCompany().getRealm())
        .header("X-CG-ID", authentication.getIdToken())
        .header("X-CG-Namespace", authentication.getNamespace())
        .header("X-OS-Arch", System.getProperty("os.arch"))
        .header("X-OS-Name", System.getProperty("os.name"))
        .header("Authorization", "Bearer " + authentication.getIAMProxyToken());

    if (StringUtils.isNotEmpty(authentication.getRXId())) {
      builder.header("rxId", authentication.getRXId());
    }

    if (StringUtils.isNotEmpty(authentication.getImpersonatedEmail())) {
      builder.header("X-CG-Impersonate", authentication.getImpersonatedEmail());
    }
    return builder;
    //@formatter:on
  }

  /**
   * ByteBuffer reads big-endian by default, so the bytes 00 00 01 2C give 300.
   */
  protected int getInfoLength(InputStream responseData) throws IOException {
    ByteBuffer infoLengthBuffer = ByteBuffer.allocate(4);
    infoLengthBuffer.put(responseData.readNBytes(4));
    infoLengthBuffer.rewind();
    return infoLengthBuffer.getInt();
  }

  /**
   * Side effect: the resolved URL is also published as the candata.url system property; a
   * malformed result surfaces as an unchecked RuntimeException.
   */
  protected URI getURI(Authentication authentication) {
    try {
      String url = MessageFormat.format(BASE_PROVISION_URL,
          authentication.getCompany().getEnvironment() == Environment.Test ? DEVEL_PART : "",
          authentication.isSupport() ? SUPPORT_PART : "");
      System.setProperty("candata.url", url);

      return new URL(url).toURI();

    } catch (MalformedURLException | URISyntaxException e) {
      throw new RuntimeException(e);
    }

  }

  /**
   * Consumes the rest of the stream in the order the server wrote it, so the steps cannot be
   * reordered: removals, then bundle files in sequence order, then client data.
   */
  protected void processResponse(Authentication authentication,
                                 MonitoredInputStream monitoredData,
                                 JSONObject info,
                                 ProgressMonitor monitor) {
    JSONObject properties = info.optJSONObject("properties");
    logger.log(Level.INFO, "candata.rx.id: " + properties.optString("instanceId"));
    // The instanceId is kept as a system property and on the Authentication, so later requests
    // from buildRequest carry it as rxId.
    System.setProperty("candata.rx.id", properties.optString("instanceId"));
    authentication.setRXId(properties.optString("instanceId"));

    JSONArray bundles = info.optJSONArray("bundles");
    JSONArray toRemove = info.optJSONArray("toRemove");
    JSONArray clientData = info.optJSONArray("clientData");

    boolean removedBundles = remove(toRemove);

    // This base is used only for .gz downloads, which land in its vb6 subfolder; ordinary bundle
    // files are written to repositoryDirectory.
    File osgiDirectory = new File(System.getProperty("candata.workingDir"));
    File repositoryDirectory = new File(FolderUtils.getCandataDirectory(), "repository");
    repositoryDirectory.mkdir();

    var count = bundles.length();
    // The summed sizes set the monitor's range; sizes 100, 250 and 50 give a total of 400.
    int total = getBundles(bundles)
        .map(ProvisionBundle::getSize)
        .reduce(0, Integer::sum)
        .blockingGet();
    monitor.configure("Updating application", total);

    logger.log(Level.INFO, "bundles to download: " + bundles.length() + " Size: " + total);

    AtomicInteger downloadedCount = new AtomicInteger();
    // Downloads run one at a time in sorted order because each file takes its bytes from the
    // shared stream; blockingSubscribe waits for every file to be handled, so client data is read
    // only after the last bundle's bytes.
    getBundles(bundles)
        .doOnNext(pb -> monitor.update(Progress.progress("Downloading " + downloadedCount.incrementAndGet() + " of " + count + " updates")))
        .map(bundle -> getBundle(repositoryDirectory, monitoredData, bundle))
        .observeOn(Schedulers.computation())
        .blockingSubscribe(file -> installBundle(osgiDirectory, file));

    configureClientData(clientData, monitoredData);
    monitor.configure("Starting application");

    // refreshBundles with null refreshes the bundles left pending by the uninstalls above, so
    // their removal takes effect; remove returns false when ctx is null, so ctx is set here.
    if (removedBundles) {
      FrameworkWiring framework = ctx.getBundle(0).adapt(FrameworkWiring.class);

      framework.refreshBundles(null, new FrameworkListener[0]);
    }
    if (ctx != null)
      logger.log(Level.INFO, "bundle count: " + Stream.of(ctx.getBundles()).count());
  }

  /**
   * The service is registered before the map is filled, but its Function looks names up on each
   * call, so entries added afterwards are still found. The clientData array gives the order of the
   * data sections in the stream.
   */
  protected void configureClientData(JSONArray clientData, MonitoredInputStream monitoredData) {
    Map<String, InputStream> dataProviders = new HashMap<>();
    if (ctx != null)
      registerClientDataService(ctx, dataProviders);

    Observable.fromStream(StreamSupport.stream(clientData.spliterator(), false))
        .map(o -> (String) o)
        .blockingForEach(name -> configureClientData(monitoredData,
            name,
            dataProviders));
  }

  /**
   * Each section is a run of chunks, each a 4-byte big-endian length followed by that many bytes,
   * ending at a length of zero or less or when fewer than 4 length bytes remain. For example 00 00
   * 00 03, abc, 00 00 00 00 stores abc under name and leaves the stream at the next section. A
   * repeated name replaces the earlier entry.
   */
  protected void configureClientData(MonitoredInputStream monitoredData,
                                     String name,
                                     Map<String, InputStream> dataProviders) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    byte[] lengthBuffer = new byte[4];

    int read = monitoredData.readNBytes(lengthBuffer, 0, 4);
    int length = ByteBuffer.wrap(lengthBuffer).getInt();
    while (length > 0) {
      out.write(monitoredData.readNBytes(length));

      read = monitoredData.readNBytes(lengthBuffer, 0, 4);
      if (read < 4) {
        length = 0;
      } else {
        length = ByteBuffer.wrap(lengthBuffer).getInt();
      }
    }

    dataProviders.put(name, new ByteArrayInputStream(out.toByteArray()));
  }

  /**
   * Exposes the client data as a Function service named ClientDataProviderService; applying it to
   * a name returns that name's stream, or null for a name that was never stored.
   */
  protected ServiceRegistration<Function> registerClientDataService(BundleContext ctx,
                                                                   Map<String, InputStream> dataProviders) {
    Dictionary<String, String> properties = new Hashtable<>();
    properties.put("name", "ClientDataProviderService");
    return ctx.registerService(Function.class, (Function<Object,Object>)dataProviders::get, properties);
  }

  /**
   * The framework bundle and the other bundle excluded by name are never uninstalled, even when
   * listed, and a failed uninstall is logged without stopping the rest. The result is true
   * whenever the list has names, even if none matched an installed bundle, and that triggers the
   * refresh.
   */
  protected boolean remove(JSONArray toRemove) {
    if (ctx == null)
      return false;
    //@formatter:off
    List<String> names = getBundles(toRemove)
        .map(ProvisionBundle::getName)
        .toList()
        .blockingGet();
    
    Stream.of(ctx.getBundles())
        .filter(b -> !"org.eclipse.osgi".equals(b.getSymbolicName()))
        .filter(b -> !"com.welvelor.login".equals(b.getSymbolicName()))
        .filter(b -> names.contains(b.getSymbolicName()))
        .forEach(b -> {
          try {
            logger.log(Level.INFO, "uninstalling " + b.getSymbolicName());
            b.uninstall();
          } catch (BundleException e) {
            error("error uninstalling bundle " + b.getSymbolicName(), e);
          }
        });
    
    return !names.isEmpty();
    //@formatter:on
  }

  /**
   * Sorting by sequence gives callers the order in which bundle bytes appear in the stream; a null
   * array yields nothing.
   */
  protected Observable<ProvisionBundle> getBundles(JSONArray bundles) {
    if (bundles == null)
      return Observable.empty();

    //@formatter:off
    return Observable.fromStream(StreamSupport.stream(bundles.spliterator(), false))
        .map(o -> (JSONObject)o)
        .map(ProvisionBundle::new)
        .sorted(Comparator.comparing(ProvisionBundle::getSequence));
    //@formatter:on
  }

  /**
   * A name that resolves outside the repository, such as ../x, or to the repository itself is
   * rejected before any bytes are read; an existing file with the same name is overwritten.
   */
  protected File getBundle(File repositoryDirectory, MonitoredInputStream monitoredData, ProvisionBundle bundle) {
    File bundleFile = new File(repositoryDirectory, bundle.getName());
    if (!isInsideDirectory(repositoryDirectory, bundleFile)) {
      throw new RuntimeException("invalid bundle name: " + bundle.getName());
    }
    try (var fos = new FileOutputStream(bundleFile)) {
      logger.log(Level.INFO, "downloading: " + bundle.getSequence() + " " + bundle.getName() + " (" + bundle.getSize() + ")");
      // The declared size marks where this bundle ends and the next one begins in the shared
      // stream.
      monitoredData.transferTo(fos, bundle.getSize());
      return bundleFile;
    } catch (IOException e) {
      throw new RuntimeException("error reading bundle", e);
    }
  }

  /**
   * A file named exactly org.eclipse.swt is skipped even though its bytes were already written.
   * Files ending in .gz go to handleVB6 even without a framework; others are installed by
   * reference to the written file, moved to UI_START_LEVEL, and started according to their
   * activation policy, except fragments, which cannot be started.
   */
  protected void installBundle(File repositoryDir, File bundleFile) {
    try {
      if (bundleFile.getName().equals("org.eclipse.swt"))
        return;

      if (isGzipped(bundleFile)) {
        handleVB6(repositoryDir, bundleFile);
      } else if (ctx != null) {
        Bundle bundle = ctx.installBundle("reference:file:" + bundleFile.getAbsolutePath());

        error("   Installed bundle " + bundle.getSymbolicName());
        bundle.adapt(BundleStartLevel.class)
            .setStartLevel(UI_START_LEVEL);

        if (!isFragment(bundle)) {
          bundle.start(Bundle.START_ACTIVATION_POLICY);

          error("   Started bundle " + bundle.getSymbolicName());
        } else {
          error("   Skipped fragment " + bundle.getSymbolicName());
        }
      }
    } catch (BundleException e) {
      error("Error adding bundle " + bundleFile.getName(), e);
      // The failure is logged, then rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  protected void handleVB6(File repositoryDir, File downloadedFile) {
    try {
      //@formatter:off
      processVb6(getVb6RepoDir(repositoryDir), 
          downloadedFile);
      //@formatter:on
    } catch (IOException e) {
      error("Error installing vb6  " + downloadedFile, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * The .gz suffix is cut by its length, so tool.exe.gz becomes tool.exe in the vb6 folder, and
   * any name ending in exe is recorded as the vb6.executable property. An existing unpacked file
   * is kept, so a later download with the same name is not unpacked over it.
   */
  protected void processVb6(File vb6Repository, File downloadedFile) throws FileNotFoundException, IOException {
    String name = downloadedFile.getName();
    File uncompressed = new File(vb6Repository, name.substring(0, name.length() - GZIP_EXTENSION.length()));

    if (uncompressed.getName().endsWith("exe")) {
      System.setProperty("vb6.executable", uncompressed.getAbsolutePath());
    }

    if (!vb6Repository.exists()) {
      vb6Repository.mkdirs();
    }

    if (!uncompressed.exists()) {
      try (var in = new GZIPInputStream(new FileInputStream(downloadedFile))) {
        Files.copy(in, uncompressed.toPath());
      }
    }
  }

  protected File getVb6RepoDir(File repositoryDir) {
    return new File(repositoryDir, "vb6");
  }

  /**
   * Both paths are normalized first so dot segments are resolved and the prefix test works on
   * whole path elements; the target must lie strictly below the directory.
   */
  private static boolean isInsideDirectory(File directory, File file) {
    Path base = directory.toPath().toAbsolutePath().normalize();
    Path target = file.toPath().toAbsolutePath().normalize();
    return !target.equals(base) && target.startsWith(base);
  }

  /**
   * The check ignores case, so .GZ also matches; processVb6 still drops the last three characters
   * either way.
   */
  private boolean isGzipped(File bundleFile) {
    return bundleFile.getName().toLowerCase().endsWith(GZIP_EXTENSION);
  }

  /**
   * Tests the fragment bit in the revision's type flags.
   */
  private boolean isFragment(Bundle bundle) {
    //@formatter:off
    return (bundle.adapt(BundleRevision.class)
        .getTypes() & BundleRevision.TYPE_FRAGMENT) != 0;
    //@formatter:on
  }

  /**
   * Request body: installer version, OS name, version and architecture, plus the current bundle
   * list.
   */
  protected JSONObject addInfo(JSONArray bundles) {
    JSONObject info = new JSONObject();

    info.put("installerVersion", Version.VERSION);
    info.put("osName", System.getProperty("os.name"));
    info.put("osVersion", System.getProperty("os.version"));

    OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
    info.put("arch", mxBean.getArch());

    info.put("bundles", bundles);
    return info;
  }

  protected JSONObject toJSON(Bundle bundle) {
    JSONObject asJSON = new JSONObject();
    //@formatter:off
    asJSON.put("name", bundle.getSymbolicName());
    asJSON.put("version", bundle.getVersion());
    //@formatter:on
    return asJSON;
  }

  protected void error(String message) {
    error(message, null);
  }

  /**
   * Every message goes to standard error and is logged at SEVERE, including the install and start
   * notes from installBundle.
   */
  protected void error(String message, Throwable t) {
    System.err.println(message);
    logger.log(Level.SEVERE, message, t);
  }
}
