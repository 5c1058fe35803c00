/*
 * Hosts the app's HTML/JavaScript interface in one WebView that is served only from packaged
 * assets, and exposes a JavaScript bridge. Through it the page sends numbered requests, and native
 * code answers each one later through the page's nativeReply function. Most robot work runs on a
 * single-thread worker. Each request picks a transport: the Wi-Fi protocol helper, the Bluetooth
 * links, or the board's HTTP panel, which authenticates with a password kept encrypted under an
 * Android Keystore key. The panel path reads and writes sequences, tuning values, settings and
 * firmware. The shared sending flag marks a firmware upload in progress and blocks pickers,
 * settings screens and most other helpers until it clears. Pickers and save dialogs return their
 * results through onActivityResult, using remembered request ids.
 */
package com.meldebex.coderon;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	final ConcurrentHashMap<String, Callable<Void>> remoteGuards = new ConcurrentHashMap<>();
	/**
	 * While true, request rejects every action except poll.
	 */
	final AtomicBoolean remoteBuildLock = new AtomicBoolean(false);
    	final AtomicBoolean localCompileBusy = new AtomicBoolean(false);
    	/**
    	 * Payloads of poll and forget requests keyed by request id; reply removes the entry and
    	 * passes it to coderonAccount.remoteSample, so each one is sampled once.
    	 */
    	final ConcurrentHashMap<Integer, JSONObject> remotePolls = new ConcurrentHashMap<>();
	/**
	 * Kept current by onStart and onStop, and read by ensureShareNotification to decide whether a
	 * permission dialog can be shown.
	 */
	volatile boolean shareActivityVisible = false;
	/**
	 * Holds the latch of the single ensureShareNotification call waiting for a permission result,
	 * or null when none is waiting.
	 */
	final AtomicReference<CountDownLatch> shareNotificationWait = new AtomicReference<>();
        UsageAnalytics usage;
        CodeRonManagement management;
        CodeRonAccount coderonAccount;
			WebView web;
	/**
	 * False until the first onPageFinished; before that, incoming intents are parked in
	 * pendingOpen instead of being handed to a page that cannot receive them.
	 */
	boolean pageReady = false;
        Intent pendingOpen;
	RobotBluetooth bluetooth = new RobotBluetooth(this);
        DeviceLinks links = new DeviceLinks(this);
        RobotWifi robotWifi = new RobotWifi(this);
        CodeRonAI ai = new CodeRonAI(this);
        CodeRonGemini gemini = new CodeRonGemini(this);
        LocalCompiler compiler = new LocalCompiler(this);
        GitHub github = new GitHub(this);
    CodeRonExamples examples = new CodeRonExamples(this);
    CodeRonProjectStore coderonProjectStore = new CodeRonProjectStore(this);
	/**
	 * A single thread, so file reads and board requests run one at a time in submission order; a
	 * long upload delays every request queued behind it.
	 */
	ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Set together with firmware and firmwareName only after a picked .bin passes every check; the
	 * upload action reads all three.
	 */
	String firmwareModel = "";
	String firmwareName = "";
	byte[] firmware;
	/**
	 * Volatile because the worker writes it while UI and bridge threads read it.
	 */
	volatile boolean sending = false;
	/**
	 * Remember the id and type of the latest pick request so onActivityResult can route the
	 * result; each new pick overwrites them.
	 */
	int pickerId;
	String pickerType;
        /**
         * Id and bytes of the latest saveFile request, consumed when the save dialog returns.
         */
        int exportId;
        byte[] exportBytes;


	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
                management = new CodeRonManagement(this);
                usage = new UsageAnalytics(this);
				usage.installCrashReporter();
						coderonAccount = new CodeRonAccount(this);
		getWindow().setStatusBarColor(Color.rgb(20, 21, 24));
			getWindow().setNavigationBarColor(Color.rgb(20, 21, 24));

		web = new WebView(this);
	       FrameLayout mainLayout = new FrameLayout(this);
		mainLayout.setBackgroundColor(Color.rgb(20, 21, 24));
		mainLayout.addView(web, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(mainLayout);
                            web.setBackgroundColor(Color.rgb(20, 21, 24));
		WebSettings settings = web.getSettings();
		// JavaScript and DOM storage are on, but file and content URL access is off; the page
		// reaches assets only through the request interception below.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		web.setWebChromeClient(new WebChromeClient());
		// Bridge methods are reachable from the page under the name Native; the WebView calls them
		// on a background thread, which is why many of them hop to runOnUiThread.
		web.addJavascriptInterface(new Bridge(), "Native");
		web.setWebViewClient(new WebViewClient() {
			// Uygulama arayüzü yalnızca sanal HTTPS ana bilgisayarından, paket varlıklarından sunulur.
			@Override
			public WebResourceResponse shouldInterceptRequest(
					WebView view, WebResourceRequest request) {
				try {
					Uri requested = request.getUrl();
					// Anything other than https on the app's virtual host gets an empty text
					// response rather than a network load.
					if (!"app.coderon.local".equals(requested.getHost())
							|| !"https".equals(requested.getScheme()))
						return blocked();
					// The leading slash is dropped and only flat names are allowed: "/js/app.js"
					// becomes "js/app.js", fails the pattern because of the slash, and is served
					// as index.html; "/" gives an empty name, which also falls back.
					String name = requested.getPath().substring(1);
					if (!name.matches("[a-zA-Z0-9._-]+"))
						name = "index.html";
					// The MIME type comes only from the extension; anything unlisted, for example
					// .json, is labelled text/html.
					String type = name.endsWith(".js")
						? "application/javascript" : name.endsWith(".css") ? "text/css"
							: name.endsWith(".png") ? "image/png" : name.endsWith(".webp") ? "image/webp" : name.endsWith(".svg") ? "image/svg+xml"
							: "text/html";
					// A missing asset makes getAssets().open throw, and the catch below turns that
					// into the empty response.
					return new WebResourceResponse(type, "UTF-8",
							getAssets().open(name));
				} catch (Exception ignored) {
					return blocked();
				}
			}

			private WebResourceResponse blocked() {
				return new WebResourceResponse("text/plain", "UTF-8",
						new ByteArrayInputStream(new byte[0]));
			}

			@Override
			public boolean shouldOverrideUrlLoading(
					WebView view, WebResourceRequest request) {
				// Returning true cancels every navigation, so the page can never leave the asset
				// host; outside pages open through intents in openWebsite and openLegal.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pageReady = true;
									applyManagementPolicy();
				// pendingOpen is cleared before the call so a later page load cannot open the same
				// intent a second time.
				if (pendingOpen != null) {
					Intent opened = pendingOpen;
					pendingOpen = null;
					openProjectIntent(opened);
				}
			}
		});
		// On API 35 and up the layout pads itself: left and right bar insets only in landscape,
		// top always, and the bottom takes the larger of bar and keyboard, e.g. bars 48 and
		// keyboard 800 gives 800.
		if (Build.VERSION.SDK_INT >= 35) {
			mainLayout.setOnApplyWindowInsetsListener((view, insets) -> {
				int mask = WindowInsets.Type.systemBars()
						| WindowInsets.Type.displayCutout();
				Insets bars = insets.getInsets(mask);
				Insets keyboard = insets.getInsets(
						WindowInsets.Type.ime());
				boolean landscape = getResources().getConfiguration()
						.orientation == Configuration.ORIENTATION_LANDSCAPE;
				view.setPadding(landscape ? bars.left : 0,
						bars.top,
						landscape ? bars.right : 0,
						Math.max(bars.bottom, keyboard.bottom));
				// The consumed bar, cutout and keyboard insets are passed on as zero, so the
				// WebView does not apply them again.
				return new WindowInsets.Builder(insets)
						.setInsets(mask | WindowInsets.Type.ime(),
								Insets.NONE)
						.build();
			});
			mainLayout.requestApplyInsets();
		} else {
			// Before API 35 the WebView relies on the system's own window fitting.
			web.setFitsSystemWindows(true);
		}
		if (Build.VERSION.SDK_INT >= 33) {
			// Routes the back gesture to onBackPressed, which forwards it to the page.
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT,
					this::onBackPressed);
		}
		// The launching intent waits until the page has finished loading.
		pendingOpen = getIntent();
		web.loadUrl("https://app.coderon.local/index.html");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent returning the newest intent.
		setIntent(intent);
		if (pageReady) openProjectIntent(intent);
		else pendingOpen = intent;
	}

	void openProjectIntent(Intent intent) {
		// Invitation notifications get the first chance; if InvitationNotifications.handle
		// consumes the intent, no project is opened.
		if (intent == null || InvitationNotifications.handle(this, intent)) return;
		String action = intent.getAction();
		if (!Intent.ACTION_VIEW.equals(action)
					&& !Intent.ACTION_SEND.equals(action))
			return;
		// A project cannot be opened while a firmware upload is running, because the page would be
		// replaced mid-transfer.
		if (sending) {
			emit("toast", JSONObject.quote(
					"Yükleme sürüyor. Dosyayı işlemden sonra yeniden açın."));
			return;
		}
		// SEND carries the file in EXTRA_STREAM, while VIEW carries it as the intent data.
		Uri uri = Intent.ACTION_SEND.equals(action)
				? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)
				: intent.getData();
		if (uri == null) return;
		worker.execute(() -> {
			try {
				String scheme = uri.getScheme();
				if (!"content".equals(scheme)
						&& !"file".equals(scheme))
					throw new Exception(
							"Yalnızca yerel proje dosyaları açılabilir.");
				// The last path segment is only a fallback; for content URIs the provider's
				// display name replaces it, since content paths often lack the real file name.
				String name = uri.getLastPathSegment();
				if ("content".equals(scheme))
					try (Cursor cursor = getContentResolver().query(
							uri,
							new String[] {OpenableColumns.DISPLAY_NAME},
							null, null, null)) {
						if (cursor != null && cursor.moveToFirst())
							name = cursor.getString(0);
					}
				// The extension check ignores case, so "Robot.RON" is accepted.
				if (name == null ||
						!name.toLowerCase(Locale.ROOT).endsWith(".ron"))
					throw new Exception(
							"Bir .ron proje dosyası seçin.");
				ByteArrayOutputStream output =
						new ByteArrayOutputStream();
				try (InputStream input =
						getContentResolver().openInputStream(uri)) {
					if (input == null)
						throw new Exception("Dosya okunamadı.");
					byte[] buffer = new byte[4096];
					int count;
					while ((count = input.read(buffer)) != -1) {
						// The limit is checked before writing, so the buffer never exceeds
						// 6,000,000 bytes; 5,998,000 held plus a 4096-byte read is already
						// rejected.
						if (output.size() + count > 6000000)
							throw new Exception(
									"Proje 6 MB sınırını aşıyor.");
						output.write(buffer, 0, count);
					}
				}
				// The text is decoded as UTF-8 and JSON-quoted so it reaches openExternalRon as a
				// JavaScript string literal.
				emit("openExternalRon", JSONObject.quote(
						output.toString("UTF-8")));
			} catch (Exception error) {
				emit("toast", JSONObject.quote(error(error)));
			}
		});
	}

	/**
	 * Calls a page function with an argument that must already be a JavaScript expression, such as
	 * a JSON-quoted string or JSON text; it runs on the UI thread, which evaluateJavascript
	 * requires.
	 */
	void emit(String function, String value) {
		runOnUiThread(() -> web.evaluateJavascript(
				function + "(" + value + ")", null));
	}

	void reply(int id, Object data, String error) {
		try {
			// Every reply removes any stored poll payload for this id, so an account sample is
			// taken once, whether the request succeeded or failed.
			JSONObject request = remotePolls.remove(id);
			if (request != null && coderonAccount != null) coderonAccount.remoteSample(request.getString("_action"), request, data, error);
			JSONObject response = new JSONObject();
			response.put("id", id);
			response.put("data", data);
			// The page receives {id, data, error}, with error set to JSON null on success so the
			// page can test it directly.
			response.put("error", error == null
					? JSONObject.NULL : error);
			emit("nativeReply", response.toString());
		} catch (Exception ignored) {
		}
	}

	String error(Exception exception) {
		String message = exception.getMessage();
		// Exceptions without a message still produce a readable error for the page.
		return message == null ? "İşlem tamamlanamadı." : message;
	}

	/**
	 * Returns the first network with Wi-Fi transport; connections opened through it use the
	 * robot's Wi-Fi even when mobile data is the default route.
	 */
	Network wifi() throws Exception {
		ConnectivityManager manager = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
		for (Network candidate : manager.getAllNetworks()) {
			NetworkCapabilities capabilities = manager
					.getNetworkCapabilities(candidate);
			if (capabilities != null &&
					capabilities.hasTransport(
							NetworkCapabilities.TRANSPORT_WIFI))
				return candidate;
		}
		throw new Exception("Wi-Fi bağlantısı yok. "
				+ "Robotun ağına bağlanın.");
	}

	/**
	 * Builds a request to the board's panel at board(), the "boardAddress" setting, over the given
	 * network. Redirects are not followed, connect and read time out after 3.5 and 5 seconds, and
	 * each call sends Basic auth for user admin.
	 */
	HttpURLConnection open(Network network, String path, String password)
			throws Exception {
		HttpURLConnection connection = (HttpURLConnection)
				network.openConnection(
						new URL("http://" + board() + path));
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(3500);
		connection.setReadTimeout(5000);
		String auth = Base64.encodeToString(
				("admin:" + password).getBytes("UTF-8"),
				Base64.NO_WRAP);
		connection.setRequestProperty("Authorization", "Basic " + auth);
		return connection;
	}

	/**
	 * The board's address on its own Wi-Fi network; the "boardAddress" setting can point a run
	 * at another host, with an optional panel port.
	 */
	String board() {
		return getSharedPreferences("settings", MODE_PRIVATE).getString("boardAddress", "192.168.4.1");
	}

	String result(HttpURLConnection connection) throws Exception {
		int status = connection.getResponseCode();
		// Status 400 and above is read from the error stream so the board's message can be shown.
		InputStream stream = status >= 400
				? connection.getErrorStream()
				: connection.getInputStream();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (stream != null) {
			byte[] buffer = new byte[1024];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				output.write(buffer, 0, count);
				// Reading stops with an error once the body passes 32768 bytes, which bounds
				// memory for replies that should be small.
				if (output.size() > 32768)
					throw new Exception(
							"Yanıt boyutu beklenenden büyük.");
			}
			stream.close();
		}
		String response = output.toString("UTF-8");
		// The body is read before the status checks so that other non-2xx errors can include it;
		// 401 gets its own password message.
		if (status == 401)
			throw new Exception("Şifre yanlış. Cihazın panel "
					+ "şifresini kontrol edin.");
		if (status < 200 || status >= 300)
			throw new Exception("Kart yanıtı " + status
					+ ": " + response);
		return response;
	}

	JSONObject info(Network network, String password, String cardId)
			throws Exception {
		HttpURLConnection connection = open(network, "/info", password);
		try {
			JSONObject result = new JSONObject(result(connection));
			String id = result.getString("id");
			// The board must report a 12-hex-digit id; when cardId is given it must match, so an
			// empty cardId accepts whatever board is on the network.
			if (!id.matches("[A-Fa-f0-9]{12}"))
				throw new Exception("Uyumlu NEXTRON bulunamadı.");
			if (cardId.length() > 0 && !cardId.equals(id))
				throw new Exception("Farklı robota bağlısınız. "
						+ "Seçili robotun Wi-Fi ağına geçin.");
			// getString throws when the token is missing, so every returned object carries the
			// token that later write requests send.
			result.getString("token");
			return result;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the password for a board id, stored as Base64 IV, a colon, then Base64 ciphertext;
	 * returns an empty string when nothing is stored.
	 */
	String stored(String id) throws Exception {
		SharedPreferences preferences =
				getSharedPreferences("vault", MODE_PRIVATE);
		String encrypted = preferences.getString(id, "");
		if (encrypted.isEmpty()) return "";
		String[] parts = encrypted.split(":");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(),
				new GCMParameterSpec(128,
						Base64.decode(parts[0], Base64.DEFAULT)));
		byte[] plain = cipher.doFinal(
				Base64.decode(parts[1], Base64.DEFAULT));
		return new String(plain, "UTF-8");
	}

	static String firmwareModel(byte[] image) throws Exception {
		// ISO-8859-1 maps each byte to exactly one char, so a binary image can be searched for the
		// ASCII service marker; NEXTRON is tested before SPEEDRON and the first match wins.
		String text = new String(image, StandardCharsets.ISO_8859_1);
		for (String model : new String[] {"NEXTRON", "SPEEDRON"}) {
			if (text.contains("CODERON_SERVICE_" + model + "_121")) return model;
		}
		throw new IOException("CodeRon OTA servis işareti bulunamadı. Doğru OTA profiliyle derle.");
	}

	/**
	 * Creates the AES/GCM key under alias "nextron" on first use and returns it from the Android
	 * Keystore afterwards; stored and store both depend on it.
	 */
	SecretKey key() throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		if (!store.containsAlias("nextron")) {
			KeyGenerator generator = KeyGenerator.getInstance("AES",
					"AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder("nextron",
					KeyProperties.PURPOSE_ENCRYPT
							| KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(
							KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
			generator.generateKey();
		}
		return (SecretKey) store.getKey("nextron", null);
	}

	void store(String id, String password) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The cipher generates a fresh IV at init, and that IV is saved next to the ciphertext so
		// stored can rebuild the GCMParameterSpec.
		cipher.init(Cipher.ENCRYPT_MODE, key());
		String encrypted = Base64.encodeToString(
				cipher.getIV(), Base64.NO_WRAP) + ":"
				+ Base64.encodeToString(cipher
						.doFinal(password.getBytes("UTF-8")),
						Base64.NO_WRAP);
		// commit writes synchronously, so a failed write is reported to the caller instead of
		// being lost.
		if (!getSharedPreferences("vault", MODE_PRIVATE).edit()
				.putString(id, encrypted).commit())
			throw new Exception("Şifre kaydedilemedi.");
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Request 82 is the save dialog started by saveFile; the bytes were captured then and are
		// written here on the worker.
		if (request == 82) {
			int id = exportId;
			if (result != RESULT_OK || data == null) {
				reply(id, null, "Kaydetme iptal edildi.");
				return;
			}
			Uri targetUri = data.getData();
			byte[] payload = exportBytes;
			worker.execute(() -> {
				try {
					try (OutputStream out = getContentResolver()
							.openOutputStream(targetUri)) {
						out.write(payload);
						reply(id, "Dosya kaydedildi.", null);
					}
				} catch (Exception error) {
					reply(id, null, error(error));
				}
			});
			return;
		}
		// Request 81 is the document picker started by pick; the remembered type decides how the
		// chosen file is handled.
		if (request != 81) return;
		int id = pickerId;
		String type = pickerType;
		if (result != RESULT_OK || data == null) {
			reply(id, null, "Seçim iptal edildi.");
			return;
		}
		Uri uri = data.getData();
		worker.execute(() -> {
			try {
				if (type.equals("project")) {
					ByteArrayOutputStream output =
							new ByteArrayOutputStream();
					try (InputStream input = getContentResolver()
							.openInputStream(uri)) {
						byte[] buffer = new byte[4096];
						int count;
						while ((count = input.read(buffer)) != -1) {
							output.write(buffer, 0, count);
							// The size check runs after each write, so reading stops once more
							// than 6,000,000 bytes have arrived.
							if (output.size() > 6000000)
								throw new Exception(
										"Proje 6 MB sınırını "
												+ "aşıyor.");
						}
					}
					String source = output.toString("UTF-8");
					reply(id, source, null);
					return;
				}
				if (type.equals("photo")) {
					BitmapFactory.Options options =
							new BitmapFactory.Options();
					// The first decode reads only the dimensions, so no pixels are loaded for the
					// size check.
					options.inJustDecodeBounds = true;
					try (InputStream input = getContentResolver()
							.openInputStream(uri)) {
						BitmapFactory.decodeStream(input, null, options);
					}
					if (options.outWidth < 1)
						throw new Exception("Görsel okunamadı.");
					options.inSampleSize = 1;
					// The sample size doubles until both sides are at most 1200: 4000x3000 passes
					// 1 and 2, and stops at 4 with 1000x750.
					while (options.outWidth / options.inSampleSize > 1200
							|| options.outHeight / options
							.inSampleSize > 1200)
						options.inSampleSize *= 2;
					options.inJustDecodeBounds = false;
					Bitmap source;
					try (InputStream input = getContentResolver()
							.openInputStream(uri)) {
						source = BitmapFactory.decodeStream(input, null, options);
					}
					if (source == null)
						throw new Exception("Görsel açılamadı.");
					ByteArrayOutputStream output =
							new ByteArrayOutputStream();
					// The scaled bitmap is sent back as a JPEG at quality 85 inside a data URL the
					// page can use directly.
					source.compress(
							Bitmap.CompressFormat.JPEG,
							85, output);
					source.recycle();
					reply(id, "data:image/jpeg;base64," +
							Base64.encodeToString(
								output.toByteArray(),
								Base64.NO_WRAP),
							null);
					return;
				}
				// Any other type is treated as firmware; "firmware.bin" is kept when the provider
				// gives no display name.
				String name = "firmware.bin";
				try (Cursor cursor = getContentResolver()
						.query(uri, null, null, null, null)) {
					if (cursor != null && cursor.moveToFirst()) {
						int index = cursor.getColumnIndex(
								OpenableColumns.DISPLAY_NAME);
						if (index >= 0)
							name = cursor.getString(index);
					}
				}
				String lower = name.toLowerCase(Locale.ROOT);
				// Only application images are accepted: the name must end in .bin and must not
				// mention merged, bootloader or partitions.
				if (!lower.endsWith(".bin")
						|| lower.contains("merged")
						|| lower.contains("bootloader")
						|| lower.contains("partitions"))
					throw new Exception(
							"Yalnızca uygulama "
									+ ".ino.bin dosyasını seçin.");
				ByteArrayOutputStream output =
						new ByteArrayOutputStream();
				try (InputStream input = getContentResolver()
						.openInputStream(uri)) {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = input.read(buffer)) != -1) {
						output.write(buffer, 0, count);
						// Firmware is capped at 4194304 bytes during reading.
						if (output.size() > 4194304)
							throw new Exception(
									"Dosya 4 MB "
											+ "sınırını aşıyor.");
					}
				}
				byte[] image = output.toByteArray();
				// ESP32 uygulama imajı 0xE9 sihirli baytıyla başlar.
				if (image.length < 256
						|| (image[0] & 0xff) != 0xe9)
					throw new Exception(
							"Geçerli ESP32 uygulama "
									+ "dosyası değil.");
				// The model is found before any field is assigned, so a rejected file leaves the
				// previous selection in place.
				firmwareModel = firmwareModel(image);
				firmware = image;
				firmwareName = name;
				JSONObject file = new JSONObject();
				file.put("name", name);
				file.put("size", image.length);
				// The page gets only the name and size; the bytes stay in firmware until an
				// upload.
				reply(id, file, null);
			} catch (Exception error) {
				reply(id, null, error(error));
			}
		});
	}

		/**
		 * Callers must be off the UI thread, because the latch is released by work posted to that
		 * thread. On API 33 and up without permission, only one caller may wait at a time. The
		 * dialog appears only while the activity is visible; otherwise the latch is released at
		 * once. The wait lasts at most 30 seconds. The final areNotificationsEnabled check decides
		 * the outcome in every case.
		 */
		void ensureShareNotification() throws Exception {
			NotificationManager notifications = getSystemService(NotificationManager.class); if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				CountDownLatch latch = new CountDownLatch(1); if (!shareNotificationWait.compareAndSet(null, latch)) throw new Exception("Bildirim izni bekleniyor."); try { runOnUiThread(() -> { if (shareActivityVisible) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, RemoteShareService.NOTIFICATION); else latch.countDown(); }); if (!latch.await(30, TimeUnit.SECONDS)) throw new Exception("Bildirim izni beklemesi sona erdi."); } finally { shareNotificationWait.compareAndSet(latch, null); }
			} if (!notifications.areNotificationsEnabled()) throw new Exception("Ekran kapaliyken paylasim icin CodeRon bildirimlerine izin ver.");
		}

		/**
		 * The result only releases the waiting caller; whether permission was granted is read
		 * afterwards through areNotificationsEnabled.
		 */
		@Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { super.onRequestPermissionsResult(request, permissions, results); if (request == RemoteShareService.NOTIFICATION) { CountDownLatch latch = shareNotificationWait.get(); if (latch != null) latch.countDown(); } }
		@Override protected void onStart() { super.onStart(); shareActivityVisible = true; }
		@Override protected void onStop() { shareActivityVisible = false; super.onStop(); }

			/**
			 * Uses the push section of the management status, or a disabled default, copied with
			 * validUntilMs taken from freshUntilMs (0 when absent). When FirebasePush.initialize
			 * returns true, invitation permission is requested. Errors are ignored so page start
			 * is never blocked.
			 */
			void applyManagementPolicy() {
				runOnUiThread(() -> {
					try {
						JSONObject status = management.status();
						JSONObject push = status.optJSONObject("push");
						if (push == null) push = new JSONObject().put("enabled", false);
						if (FirebasePush.initialize(this, new JSONObject(push.toString()).put("validUntilMs", status.optLong("freshUntilMs", 0)))) InvitationNotifications.requestPermission(this);
					} catch (Exception ignored) { }
				});
			}

	@Override
protected void onDestroy() {
	shareActivityVisible = false;
	// Releases any caller still waiting in ensureShareNotification so the worker is not held for
	// the full 30 seconds.
	CountDownLatch waitingShare = shareNotificationWait.getAndSet(null); if (waitingShare != null) waitingShare.countDown();
		examples.close();
		usage.close();
                management.close();
					coderonAccount.close();
                links.close();
                robotWifi.close();
		bluetooth.close();
		// shutdownNow interrupts whatever task the worker is running and drops queued ones.
		worker.shutdownNow();
		github.close();
		compiler.cancel();
		compiler.queue.shutdownNow();
		ai.cancel();
		ai.queue.shutdownNow();
		gemini.cancel();
		gemini.queue.shutdownNow();
		super.onDestroy();
}

@Override
	protected void onPause() {
		super.onPause();
		if (usage != null) usage.foreground(false);
		if (coderonAccount != null) coderonAccount.remotePause();
		// Each page hook is called only if the page defined it, through the && guards.
		web.evaluateJavascript("window.appPause&&appPause();"
            		+ "window.CodeRonUsage&&CodeRonUsage.visible&&"
            		+ "CodeRonUsage.visible(false)", null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (usage != null) usage.foreground(true);
		if (coderonAccount != null) coderonAccount.remoteResume();
		if (web != null) web.evaluateJavascript("window.appResume&&"
            		+ "appResume();"
            		+ "window.CodeRonUsage&&CodeRonUsage.visible&&"
            		+ "CodeRonUsage.visible(true)", null);
	}

	@Override
	public void onBackPressed() {
		// Back is never handled natively; the page's appBack decides, and the activity is not
		// finished here.
		web.evaluateJavascript("window.appBack&&appBack()", null);
	}

	/**
	 * Methods the page calls through the Native object; asynchronous ones answer later via reply
	 * using the id they were given.
	 */
	public class Bridge {

				@JavascriptInterface
				public void examples(int id, String action, String payload) {
						examples.request(id, action, payload);
				}

				@JavascriptInterface
				public String accountStateRead(String command) {
						try {
								String stored = coderonProjectStore.read(command);
								// A stored value of "null" becomes JSON null; the result is always
								// {"data": …} or {"error": message}, so the page can tell the two
								// apart synchronously.
								return new JSONObject().put("data", "null".equals(stored) ? JSONObject.NULL : new JSONObject(stored)).toString();
						} catch (Exception error) {
								return "{\"error\":" + JSONObject.quote(error(error)) + "}";
						}
				}

				@JavascriptInterface
				public String accountStateWrite(String command, String value) {
						try {
								coderonProjectStore.write(command, value);
								// An empty string means success; any other value is the error
								// message.
								return "";
						} catch (Exception error) {
								return error(error);
						}
				}

			@JavascriptInterface
			public void management(int id, String action, String payload) {
					management.request(id, action, payload);
			}

			@JavascriptInterface
			public void usage(int id, String action, String payload) {
				usage.request(id, action, payload);
			}

			@JavascriptInterface
			public void account(int id, String action, String payload) {
				coderonAccount.request(id, action, payload);
			}

			@JavascriptInterface
			public void github(
					int id, String action, String payload) {
				// GitHub requests are refused while a firmware upload runs; compiler requests are
				// not gated this way.
				if (sending) {
					reply(id, null, "OTA sürüyor.");
					return;
				}
				github.request(id, action, payload);
			}

			@JavascriptInterface
			public void compiler(
					int id, String action, String payload) {
				compiler.request(id, action, payload);
			}

			@JavascriptInterface
			public void ai(int id, String action, String payload) {
				if (sending) {
					reply(id, null, "OTA sürüyor.");
					return;
				}
				ai.request(id, action, payload);
			}

			@JavascriptInterface
			public void gemini(int id, String action, String payload) {
				if (sending) {
					reply(id, null, "OTA sürüyor.");
					return;
				}
				gemini.request(id, action, payload);
			}

		@JavascriptInterface
		public void saveFile(int id, String name, String text) {
			// Runs on the UI thread, which starting the save dialog requires; the bytes wait in
			// exportBytes until onActivityResult.
			runOnUiThread(() -> {
				if (sending) {
					reply(id, null, "Yükleme sürüyor.");
					return;
				}
				try {
					exportBytes = text.getBytes("UTF-8");
					exportId = id;
					Intent intent = new Intent(
							Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					// The MIME type follows the extension: .ron, .txt, or generic binary.
					intent.setType(name.endsWith(".ron")
							? "application/x-coderon"
							: name.endsWith(".txt")
							? "text/plain"
							: "application/octet-stream");
					intent.putExtra(Intent.EXTRA_TITLE, name);
					startActivityForResult(intent, 82);
				} catch (Exception error) {
					reply(id, null, error(error));
				}
			});
		}

		@JavascriptInterface
		public boolean dark() {
			// Reports dark mode by comparing only the night bits of uiMode.
			return (getResources().getConfiguration().uiMode &
					Configuration.UI_MODE_NIGHT_MASK)
					== Configuration.UI_MODE_NIGHT_YES;
		}

		@JavascriptInterface
		public void wifiSettings() {
			runOnUiThread(() -> {
				if (!sending) startActivity(
						new Intent(Settings.ACTION_WIFI_SETTINGS));
			});
		}

		@JavascriptInterface
		public void pick(int id, String type) {
			runOnUiThread(() -> {
				if (sending) {
					reply(id, null, "Yükleme devam ediyor.");
					return;
				}
				pickerId = id;
				pickerType = type;
				Intent intent = new Intent(
						Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(type.equals("photo")
						? "image/*" : "application/octet-stream");
				if (!type.equals("photo"))
					intent.setType("*/*");
				startActivityForResult(intent, 81);
			});
		}

		@JavascriptInterface
		public void reportError(String message) {
				if (usage != null) usage.reportError(message);
		}

		@JavascriptInterface
		public void exitApp() {
			runOnUiThread(() -> {
				try {
					finishAndRemoveTask();
				} catch (Exception error) {
					finish();
				}
			});
		}

		@JavascriptInterface
		public void openWebsite() {
			runOnUiThread(() -> {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://www.vendor.example")));
				} catch (Exception error) {
					emit("toast", JSONObject.quote(
							"Web sitesi açılamadı."));
				}
			});
		}

		@JavascriptInterface
		public void openLegal(String page) {
			// Only the three known page names open anything; any other value is ignored silently.
			if (!"kosullar".equals(page) && !"gizlilik".equals(page) && !"hesap-silme".equals(page)) page = null;
			if (page == null) return;
			String target = page;
			runOnUiThread(() -> {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://www.vendor.example/"
									+ target + "/")));
				} catch (Exception error) {
					emit("toast", JSONObject.quote(
							"Sayfa açılamadı."));
				}
			});
		}

		@JavascriptInterface
		public void bluetoothSettings() {
			runOnUiThread(() -> {
				if (!sending) startActivity(
						new Intent(
								Settings.ACTION_BLUETOOTH_SETTINGS));
			});
		}

		/**
		 * Accepts only a JSON number that is finite, whole and within [min, max]: 12.0 gives 12,
		 * while 12.5 or the string "12" are rejected.
		 */
		int strictInt(JSONObject source, String name, int min, int max) throws Exception {
			Object raw = source.get(name); if (!(raw instanceof Number)) throw new Exception("Gecersiz sayi.");
			double value = ((Number) raw).doubleValue(); if (!Double.isFinite(value) || value != Math.rint(value) || value < min || value > max)
				throw new Exception("Adim degeri aralik disinda."); return (int) value;
		}

		@JavascriptInterface public void request(int id, String action,
				String payload) {
            // consumeUploadContinuation is called only for upload, thanks to &&, so a continuation
            // is used up only by an upload.
            boolean libraryContinuation = "upload".equals(action) && compiler.consumeUploadContinuation();
            // When management blocks the device, writes to the board are refused, except an upload
            // continuing a library flow.
            if (management != null && management.blocked() && !libraryContinuation
                    && Arrays.asList("upload", "sequenceWrite", "tuneWrite", "settings").contains(action)) {
                reply(id, null, management.blockedMessage());
                return;
            }
            if (remoteBuildLock.get() && !action.equals("poll")) { reply(id, null, "Uzaktan yukleme suruyor."); return; }
		if (action.equals("poll") || action.equals("forget")) {
			// Poll and forget payloads are parsed here, before queueing, so they can be sampled
			// when replied; bad JSON is answered at once.
			try { remotePolls.put(id, new JSONObject(payload).put("_action", action)); } catch (Exception ignored) { reply(id, null, "Gecersiz istek."); return; }
		}
		// A Bluetooth scan skips the worker so it does not wait behind queued board requests.
		if (action.equals("btScan")) {
			if (sending) {
				reply(id, null, "Yükleme sürüyor.");
				return;
			}
			bluetooth.scan(id);
			return;
		}
		worker.execute(() -> {
			try {
				// While a remote upload is active, polls are answered with a flag instead of
				// contacting the board.
				if (action.equals("poll") && coderonAccount != null && coderonAccount.remotePollDeferred()) {
					reply(id, new JSONObject().put("remoteUploadActive", true), null);
					return;
				}
				JSONObject request = new JSONObject(payload);
				String cardId = request.optString("deviceId");
				String password = request.optString("password");
				final String transport = request.optString("transport");
				if (action.equals("migrationStage")) throw new IOException("Servis güncellemek için yeni bir servis korumalı proje oluşturup derle ve yükle. Karttaki mevcut program değişecektir.");
				// Wi-Fi connect tries the protocol helper first; only connect or timeout failures
				// fall through to the HTTP panel path, and other errors go to the catch.
				if (action.equals("connect") && "wifi".equals(transport)) {
					try { reply(id, robotWifi.connect(request), null); return; } catch (ConnectException | SocketTimeoutException wifiError) { robotWifi.disconnect(); }
				}
				// Boards marked in wifiProtocol preferences are served by robotWifi, except forget, which
				// clears every record below.
				if ("wifi".equals(transport) && !action.equals("forget") && getSharedPreferences("wifiProtocol", MODE_PRIVATE).getBoolean(cardId, false)) {
					reply(id, robotWifi.request(action, request), null);
					return;
				}
				if (action.equals("wifiCheck") && "wifi".equals(transport)) {
					try { reply(id, robotWifi.connect(request), null); return; } catch (ConnectException | SocketTimeoutException wifiError) { robotWifi.disconnect(); }
				}
				// Bluetooth handles btConnect and any non-Wi-Fi action for a board listed in
				// bluetooth preferences, except forget.
				if (action.equals("btConnect") || (!"wifi".equals(transport)
						&& !action.equals("forget") && getSharedPreferences("bluetooth", MODE_PRIVATE).contains(cardId))) {
					reply(id, links.request(action, request), null);
					return;
				}
				// PID and calibration reach here only when neither the Wi-Fi protocol nor
				// Bluetooth took the request, so they are refused.
				if (action.startsWith("pid")) throw new IOException("PID için servis 0.12 ve Bluetooth veya güncel Wi-Fi bağlantısı gerekir.");
				if (action.startsWith("calibration")) throw new IOException("Kalibrasyon için CodeRon 1.14 servisli projeyi karta yükleyip Bluetooth ile bağlan.");
				// Forget clears every per-board record and drops the live Wi-Fi link if it belongs
				// to this board; the vault entry is removed with commit.
				if (action.equals("forget")) {
					links.forget(cardId);
					getSharedPreferences("deviceModels", MODE_PRIVATE).edit().remove(cardId).apply();
					getSharedPreferences("bluetooth", MODE_PRIVATE).edit().remove(cardId).apply();
					getSharedPreferences("wifiProtocol", MODE_PRIVATE).edit().remove(cardId).apply();
					if (cardId.equals(robotWifi.currentId)) robotWifi.disconnect();
					getSharedPreferences("vault", MODE_PRIVATE).edit().remove(cardId).commit();
					reply(id, new JSONObject(), null);
					return;
				}
				// A blank password is filled from the vault when a board id is known.
				if (password.isEmpty() && !cardId.isEmpty())
					password = stored(cardId);
				Network network = wifi();
				// Every panel action begins with info, which checks the board's identity and
				// fetches the token needed for writes.
				JSONObject deviceInfo = info(network, password, cardId);
				if (action.equals("sequenceRead")
						|| action.equals("sequenceWrite")) {
					int mask = request.getInt("mask");
					// Masks run from 0 to 14.
					if (mask < 0 || mask > 14)
						throw new Exception("Dort ON servis icin ayrildi.");
					String project = request.getString("projectId");
					if (project.length() > 120 || project.isEmpty())
						throw new Exception("Proje kimligi gecersiz.");
					// The profile is the hash of the project id; the board must run runtime 1 with
					// sequences enabled and report the same profile.
					String profile = LocalCompiler.hash(project.getBytes("UTF-8"));
					if (deviceInfo.optInt("runtime") != 1 || !deviceInfo.optBoolean("sequenceEnabled"))
						throw new Exception("Kartta kodsuz taktik destekli proje yok. Once bu projeyi derleyip yukle.");
					if (!profile.equals(deviceInfo.optString("profile")))
						throw new Exception("Kartta farkli proje yuklu. Dogru projeyi sec veya once bu projeyi yukle.");
					HttpURLConnection connection = open(network, "/sequence?mask=" + mask + "&profile=" + profile, password);
					try {
						if (action.equals("sequenceWrite")) {
							JSONArray steps = request.getJSONArray("steps");
							if (steps.length() > 32)
								throw new Exception("En fazla 32 adim eklenebilir.");
							StringBuilder encoded = new StringBuilder();
							for (int index = 0; index < steps.length(); index++) {
								// Each step becomes "left,right,ms;" with wheels in [-255, 255]
								// and ms in [1, 60000]; {left:100, right:-100, ms:500} gives
								// "100,-100,500;", and the whole string is URL-encoded.
								JSONObject step = steps.getJSONObject(index); int l = strictInt(step, "left", -255, 255), r = strictInt(step, "right", -255, 255), ms = strictInt(step, "ms", 1, 60000);
								encoded.append(l).append(',').append(r).append(',').append(ms).append(';');
							}
							byte[] data = ("mask=" + mask + "&profile=" + profile + "&finishStop=" + (request.getBoolean("finishStop") ? 1 : 0) + "&steps=" + URLEncoder.encode(encoded.toString(), "UTF-8")).getBytes("UTF-8");
							connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); connection.setRequestProperty("X-Nextron-Token", deviceInfo.getString("token")); connection.setFixedLengthStreamingMode(data.length);
							try (OutputStream body = connection.getOutputStream()) { body.write(data); }
						}
						// The reply must echo schema 1, the same mask and the same profile before
						// it is passed on.
						JSONObject response = new JSONObject(result(connection)); if (response.getInt("schema") != 1 || response.getInt("mask") != mask || !profile.equals(response.getString("profile"))) throw new Exception("Kart yaniti uyusmuyor."); reply(id, response, null);
					} finally { connection.disconnect(); }
					return;
				}
				if (!action.equals("tuneRead") && !action.equals("tuneWrite")) {
				if (action.equals("connect")) {
					// The password is saved under the id the board reported, and the token is
					// stripped before the page sees the info.
					store(deviceInfo.getString("id"), password);
						deviceInfo.remove("token");
						reply(id, deviceInfo, null);
					return;
				}
				if (action.equals("wifiCheck")) {
					deviceInfo.remove("token");
					reply(id, deviceInfo, null);
					return;
				}
					if (action.equals("poll")) {
					// Polls add the board's /adc readings to the info.
					HttpURLConnection adc = open(network, "/adc", password);
						try { deviceInfo.put("adcData", new JSONObject(result(adc))); }
						finally { adc.disconnect(); }
					deviceInfo.remove("token"); reply(id, deviceInfo, null); return;
					}
				if (action.equals("settings")) {
					String name = request.getString("name");
					String newPassword = request.optString("newPassword");
					// Names are 1 to 32 letters, digits, _ or -; a new password is optional, and
					// when given it must be 8 to 63 printable ASCII characters.
					if (!name.matches("[A-Za-z0-9_-]{1,32}") || (
						!newPassword.isEmpty() && !newPassword.matches("[!-~]{8,63}")))
						throw new Exception("Ad veya şifre biçimi geçersiz.");
					HttpURLConnection connection = open(network, "/settings", password);
						try {
							connection.setRequestMethod("POST");
							connection.setDoOutput(true);
							connection.setRequestProperty("X-Nextron-Token", deviceInfo.getString("token"));
							connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							byte[] data = ("name=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(newPassword, "UTF-8")).getBytes("UTF-8");
							connection.setFixedLengthStreamingMode(data.length);
							connection.getOutputStream().write(data);
							connection.getOutputStream().close();
							String response = result(connection);
							// The new password is stored only after result has accepted the
							// board's status, so a rejected change keeps the old one.
							if (!newPassword.isEmpty()) store(cardId, newPassword);
							reply(id, response, null);
						} finally { connection.disconnect(); }
					return;
				}
				if (!action.equals("upload")) throw new Exception("Bilinmeyen işlem.");
				// Upload needs a selected image whose service marker matches the board model
				// (NEXTRON when the board reports none) and fits maxFirmware, with 1310720 used
				// when the board reports no limit.
				if (firmware == null) throw new Exception("Önce uygulama .bin dosyasını seçin.");
				if (firmwareModel.isEmpty() || !firmwareModel.equals(deviceInfo.optString("model", "NEXTRON")))
					throw new IOException("Servis/kart modeli eşleşmeyen yazılım yüklenemez.");
				if (firmware.length > deviceInfo.optInt("maxFirmware", 1310720))
					throw new Exception("OTA alanı küçük. CodeRon servis paketini Minimal SPIFFS (1.9MB APP with OTA) düzeniyle USB üzerinden kurun.");
				HttpURLConnection connection = open(network, "/update", password);
				// sending is set only after every check has passed, and keeping the screen on
				// stops the device sleeping mid-transfer.
				sending = true;
				runOnUiThread(() -> getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
				// A single multipart part is built by hand around the image so the total length is
				// known in advance.
				String boundary = "NextronForm921";
				byte[] start = ("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"firmware\"; "
						+ "filename=\"nextron.bin\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n")
						.getBytes("UTF-8");
				byte[] end = ("\r\n--" + boundary + "--\r\n")
						.getBytes("UTF-8");
				try {
					connection.setReadTimeout(30000);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					connection.setRequestProperty("X-Nextron-Token", deviceInfo.getString("token"));
					connection.setRequestProperty("X-Firmware-Size", String.valueOf(firmware.length));
					// Fixed-length streaming sends the body without buffering the whole image, and
					// its length must equal start plus image plus end.
					connection.setFixedLengthStreamingMode(start.length + firmware.length + end.length);
					OutputStream body = connection.getOutputStream();
					body.write(start);
					int sent = 0;
					int lastPercent = -1;
					// The image goes out in 4096-byte chunks, and progress is emitted only when
					// the whole percent changes, so the page gets at most 101 updates.
					while (sent < firmware.length) {
						int size = Math.min(4096,
								firmware.length - sent);
						body.write(firmware, sent, size);
						sent += size;
						int percent = sent * 100 / firmware.length;
						if (percent != lastPercent) {
							lastPercent = percent;
							emit("uploadProgress", String.valueOf(percent));
						}
					}
					body.write(end);
					body.close();
					// The 30-second read timeout gives the board time to answer after the whole
					// image has been received.
					reply(id, result(connection), null);
				} finally {
					connection.disconnect();
					// Upload state and the screen flag are cleared whether the transfer succeeded
					// or failed.
					sending = false;
					runOnUiThread(() -> getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
				}
				return;
			}
					// tuneRead and tuneWrite reach here; the mask selects a tactic from 0 to 14.
					int mask = request.getInt("mask"); if (mask < 0 || mask > 14) throw new Exception("Taktik seçimi geçersiz.");
					HttpURLConnection connection = open(network, "/tactics?mask=" + mask, password);
					try {
						if (action.equals("tuneWrite")) {
							connection.setRequestMethod("POST");
							connection.setDoOutput(true);
							connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							connection.setRequestProperty("X-Nextron-Token", deviceInfo.getString("token"));
							StringBuilder body = new StringBuilder("mask=" + mask);
							JSONObject tunes = request.getJSONObject("values");
							String[] names = {"speed","turnSpeed","turnMs","lineThreshold","opponentThreshold"};
							int[] maxima = {255,255,5000,4095,4095};
							// Five values are required, each within its own maximum: speed and
							// turnSpeed up to 255, turnMs up to 5000, and both thresholds up to
							// 4095.
							for (int i = 0; i < names.length; i++) { int value = tunes.getInt(names[i]); if (value < 0 || value > maxima[i]) throw new Exception("Ayar aralık dışında."); body.append("&").append(names[i]).append("=").append(value); }
							byte[] data = body.toString().getBytes("UTF-8");
							connection.setFixedLengthStreamingMode(data.length);
							try (OutputStream stream = connection.getOutputStream()) { stream.write(data); }
						}
						// A 404 is checked before result so boards without tactic support get a
						// clear message.
						if (connection.getResponseCode() == 404) throw new Exception("Kartta taktik ayar desteği yok. Firmware entegrasyonu gerekiyor.");
						JSONObject data = new JSONObject(result(connection));
						if (data.getInt("schema") != 1 || data.getInt("mask") != mask) throw new Exception("Taktik yanıtı uyumsuz.");
						reply(id, data, null);
					} finally { connection.disconnect(); }
					return;
			} catch (Exception error) {
				// Any failure also clears sending, so the rest of the app is never left blocked.
				sending = false;
				reply(id, null, error(error));
			}
		});
		}
	}
}
