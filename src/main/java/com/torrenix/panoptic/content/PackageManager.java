/*
 * Keeps an in-memory registry of packages found in two watched directories and reconciles it with
 * a purchase inventory. One file on disk can back several registry entries, one per bought copy,
 * and lookups build their keys as package id, ':' and a copy number counted from 1. Developer
 * packages are parsed as ZipPackage and backend downloads as EncodedZipPackage. register() or the
 * first sync() rebuilds the registry from disk and from the Base64 inventory file; sync() then
 * compares a backend inventory and returns what must be downloaded. EventBus handlers for created,
 * deleted and downloaded files update the registry and post PackageUpdate or PackageRemove events.
 */
package com.torrenix.panoptic.content;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

public class PackageManager {

	private static final String tag = "PackageManager";
	private static final String INVENTORY_FILENAME = "inv.json";

	private Context mContext;
	private ContentObserver mExternalContentObserver;
	private ContentObserver mInternalContentObserver;
	/**
	 * Keyed by Package.getId(). Lookups build keys as packageId + ':' + copy number, so the copies
	 * of one id must be numbered 1..n without gaps, or getPackageFile throws.
	 */
	private Map<String, Package> mPackages;
	/**
	 * Bought counts from the last parsed inventory. It is null until syncLocally or sync sets it,
	 * and an empty array when no stored inventory parses.
	 */
	private InventoryEntity[] mLatestInventory;
	/**
	 * Set once syncLocally has rebuilt the registry; sync rebuilds first while it is still false.
	 */
	private boolean mInventoryRegistered;

	public PackageManager(Context ctx) {
		// Registration, downloads and event handlers reach the map from several threads.
		mPackages = new ConcurrentHashMap<String, Package>();
		this.mContext = ctx;

		mExternalContentObserver = new ContentObserver(App.getTargetDirPath());
		mInternalContentObserver = new ContentObserver(App.getInternalDirPath());

		mExternalContentObserver.startWatching();
		mInternalContentObserver.startWatching();

		// From here on the onEvent methods below receive events, but the registry stays empty
		// until register() or sync() runs.
		EventBus.getDefault().register(this);
	}

	/**
	 * Rebuilds the registry on a background thread and then posts a sticky InventoryRegistered, so
	 * subscribers that register later still receive it.
	 */
	public void register() {
		new Thread() {

			@Override
			public void run() {
				Log.d(tag, "register inventory");
				syncLocally();
				EventBus.getDefault().postSticky(new E.InventoryRegistered());
			}
		}.start();
	}

	/**
	 * Returns null, not an empty list, when external storage is unmounted, even though the
	 * internal directory is listed as well. Otherwise external files come before internal ones,
	 * and a directory that cannot be listed adds nothing.
	 */
	private List<File> fetchAllFiles() {
		String state = Environment.getExternalStorageState();
		List<File> files = null;

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Log.d(tag, "Sdcard is unmounted!");
		} else {
			File externalRootDir = new File(App.getTargetDirPath());
			File internalRootDir = new File(App.getInternalDirPath());
			Log.d(tag, "external target dir " + externalRootDir.getAbsolutePath());
			Log.d(tag, "internal target dir " + internalRootDir.getAbsolutePath());
			
			files = new LinkedList<File>();
			if (externalRootDir.listFiles() != null)
			{
				files.addAll(Arrays.asList(externalRootDir.listFiles()));
			}
			
			if (internalRootDir.listFiles() != null)
			{
				files.addAll(Arrays.asList(internalRootDir.listFiles()));
			}
		}
		return files;
	}

	/**
	 * Returns a copy, so callers can iterate while the registry changes.
	 */
	public synchronized Collection<Package> getPackages() {
		Log.d(tag, "getPackages(): cnt=" + mPackages.size());
		return new ArrayList<Package>(mPackages.values());
	}
	
	/**
	 * Matches on SKU, not id, and returns the count of the first match, or 0 when the SKU is
	 * absent.
	 */
	public synchronized int getSkuCount(String sku) {
		int cnt = 0;
		for (InventoryEntity entry : mLatestInventory) {
			if (entry.getSku().equals(sku)) {
				cnt = entry.getCount();
				break;
			}
		}
		return cnt;
	}

	/**
	 * Both observers are stopped while every file in both directories is deleted and the registry
	 * emptied, then restarted. Unlike removePackage, this posts no PackageRemove event.
	 */
	public void clear() {
		mExternalContentObserver.stopWatching();
		mInternalContentObserver.stopWatching();

		mPackages.clear();

		File externalRootDir = new File(App.getTargetDirPath());
		File internalRootDir = new File(App.getInternalDirPath());
		if (externalRootDir.isDirectory()) {

			for (File f : externalRootDir.listFiles()) {
				Log.d(tag, "removing package " + f.getName());
				f.delete();
			}
		}

		if (internalRootDir.isDirectory()) {

			for (File f : internalRootDir.listFiles()) {
				Log.d(tag, "removing package " + f.getName());
				f.delete();
			}
		}

		mExternalContentObserver.startWatching();
		mInternalContentObserver.startWatching();
	}

	/**
	 * Returns the entries that need a download: ids with no local copy, ids whose copy 1 has
	 * another version, and ids held as developer packages in fewer copies than bought. Ids held as
	 * backend packages in fewer copies are filled here from the existing file instead. It throws
	 * when more local copies exist than were bought. Example: count 3, two backend copies, same
	 * version: copy 3 is added from copy 2's file and the id is not returned.
	 */
	public synchronized List<InventoryEntity> sync(JSONObject inventory) {
		if (!mInventoryRegistered) {
			Log.d(tag, "first, sync inventory locally");
			syncLocally();
		}

		Log.d(tag, "sync: " + inventory.toString());
		List<InventoryEntity> missing = new ArrayList<InventoryEntity>();
		// The new inventory replaces the old one and is written to disk before the comparison, so
		// getSkuCount and later registry rebuilds see the same counts. One that does not parse
		// changes nothing.
		InventoryEntity[] parsed = parseInventory(inventory);
		if (parsed == null) {
			return missing;
		}
		mLatestInventory = parsed;

		// dump inventory book locally
		dump(inventory);

		for (InventoryEntity p : mLatestInventory) {
			if (!containsPackage(p.getId())) {
				Log.d(tag, "missing package " + p.getName());
				missing.add(p);
			} else {
				String newV = p.getVersion();
				// The version is read from copy 1, which is present whenever the id is registered,
				// because copies are numbered from 1.
				String oldV = mPackages.get(p.getId() + ":1").getVersion();
				if (!oldV.equals(newV)) {
					Log.d(tag, "package " + p.getId() + ":1 vers. mismatch: curr=" + oldV + " new=" + newV);
					missing.add(p);
				} else {
					int cnt = getInstanceNumber(p.getId());
					if (cnt == 0) {
						throw new RuntimeException("Invalid package instance number in the local inventory");
					} else if (hasDeveloperPackage(p.getId())) {
						Log.d(tag, "existing instances of package " + p.getId() + " should be replaced with their backend versions");
						if (p.getCount() > cnt) {
							Log.d(tag, (p.getCount() - cnt) + " backend package copies should be downloaded. " + cnt
									+ " developer copies already exist locally and should be replaced");
							missing.add(p);
						} else if (p.getCount() == cnt) {
							Log.d(tag, "there is " + cnt + " developer package " + p.getId() + " instances");
						} else {
							throw new RuntimeException("Local inventory contains more developer package instances than user bought");
						}
					} else {
						Log.d(tag, "existing instances of package " + p.getId() + " were downloaded from the backend");
						if (p.getCount() > cnt) {
							// Each new copy is parsed from the top copy's file; getPackageFile
							// recounts on every pass. A parse failure posts a failed
							// PackageCopyAdded and stops adding further copies.
							for (int i = 0; i < p.getCount() - cnt; i++) {
								String packageId = addPackageCopy(getPackageFile(p.getId()));
								if (packageId == null) {
									Log.d(tag, "failed to add a new copy of package " + p.getId());
									EventBus.getDefault().post(new E.PackageCopyAdded(p.getSku(), "failed to decode package"));
									break;
								} else {
									EventBus.getDefault().post(new E.PackageCopyAdded(p.getSku(), null));
									E.PackageUpdate e = new E.PackageUpdate(mPackages.get(packageId));
									EventBus.getDefault().post(e);
								}
							}
						} else if (p.getCount() == cnt) {
							Log.d(tag, "local inventory already contains required number of package " + p.getId() + " instances");
						} else {

							throw new RuntimeException("Local inventory contains more package instances than user bought");
						}
					}
				}
			}
		}
		return missing;
	}

	/**
	 * Only a runtime class exactly equal to ZipPackage counts, because class names are compared;
	 * subclasses do not match.
	 */
	private boolean hasDeveloperPackage(String packageId) {
		for (Package p : mPackages.values()) {
			if (p.getPackageId().equals(packageId)) {
				if (ZipPackage.class.getName().equals(p.getClass().getName())) {
					Log.d(tag, "package " + packageId + " is of developer version");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns 0 for ids absent from the inventory; createRegistry and replacePackage treat 0 as a
	 * developer-only package.
	 */
	private synchronized int getPackageCount(String packageId) {
		int cnt = 0;
		for (InventoryEntity entry : mLatestInventory) {
			if (entry.getId().equals(packageId)) {
				cnt = entry.getCount();
				break;
			}
		}
		return cnt;
	}

	/**
	 * Scans every registry value; the result plus one is the next free copy number for the id.
	 */
	private int getInstanceNumber(String packageId) {
		int cnt = 0;
		for (Package p : mPackages.values()) {
			if (p.getPackageId().equals(packageId)) {
				cnt++;
			}
		}
		Log.d(tag, packageId + " is represented by " + cnt + " instances in the local inventory");
		return cnt;
	}

	private boolean containsPackage(String packageId) {
		for (Package p : mPackages.values()) {
			if (p.getPackageId().equals(packageId)) {
				Log.d(tag, "local inventory contains some instances of package " + packageId);
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns the file of the highest-numbered copy: with 2 copies it reads key id:2. Throws if
	 * that key is absent, as when copies are not numbered 1..n.
	 */
	private File getPackageFile(String packageId) {
		int cnt = getInstanceNumber(packageId);

		Package p = mPackages.get(packageId + ":" + cnt);
		if (p == null) {
			throw new RuntimeException("Mismatching package " + packageId + " copy number in the inventory");
		}
		File f = new File(p.getPath());
		return f;
	}

	/**
	 * A missing or unparseable stored inventory leaves an empty array, so every count lookup
	 * returns 0 and each file on disk registers once, as a developer copy.
	 */
	private void syncLocally() {
		mLatestInventory = parseInventory(load());
		if (mLatestInventory == null) {
			mLatestInventory = new InventoryEntity[0];
		}

		createRegistry();
		mInventoryRegistered = true;
	}

	/**
	 * Each file is tried as a ZipPackage and, on IOException or JSONException, as an
	 * EncodedZipPackage; a file failing both is skipped. A parsed file is registered once, then
	 * again for the bought count minus one, each entry parsed anew from the same file. Example:
	 * count 3 for a new id gives copies 1, 2 and 3, all with this file's path.
	 */
	private void createRegistry() {
		mPackages.clear();
		List<File> files = fetchAllFiles();
		// Without mounted storage there are no packages to register.
		if (files == null) {
			return;
		}
		Log.d(tag, "found " + files.size() + " files on sdcard");

		for (File file : files) {
			Log.d(tag, "Start parsing package " + file.getPath());
			Package pkg = null;
			try {
				pkg = new ZipPackage(file);

			} catch (IOException e) {

				try {
					pkg = new EncodedZipPackage(file);
				} catch (Exception e1) {
					Log.e(tag, "Zip file read error ", e);
				}
			} catch (JSONException e) {

				try {
					pkg = new EncodedZipPackage(file);
				} catch (Exception e1) {
					Log.e(tag, "Zip file read error ", e);
				}
			}
			if (pkg != null) {
				// Numbering continues after copies of the same id already registered from earlier
				// files.
				int orderId = getInstanceNumber(pkg.getPackageId()) + 1;

				Log.d(tag, "adding copy #" + orderId + " of a package " + pkg.getPackageId());
				pkg.setOrderId(orderId);
				mPackages.put(pkg.getId(), pkg);

				int cnt = getPackageCount(pkg.getPackageId());
				if (cnt == 0) {
					Log.d(tag,
							"recently added local package "
									+ pkg.getPackageId()
									+ " was pushed to a device by a developer. "
									+ "No need to check a number of its copies according to the backend");
					continue;
				}
				for (int i = 0; i < cnt - 1; i++) {
					pkg = null;
					try {
						pkg = new ZipPackage(file);
					} catch (IOException e) {

						try {
							pkg = new EncodedZipPackage(file);
						} catch (Exception e1) {
							Log.e(tag, "Zip file read error ", e);
						}
					} catch (JSONException e) {
						try {
							pkg = new EncodedZipPackage(file);
						} catch (Exception e1) {
							Log.e(tag, "Zip file read error ", e);
						}
					}
					// A failed re-parse ends the loop, so fewer copies than bought may be
					// registered for this file.
					if (pkg == null) {
						break;
					}

					Log.d(tag, "adding copy #" + (orderId + 1) + " of a package " + pkg.getPackageId());
					pkg.setOrderId(++orderId);
					mPackages.put(pkg.getId(), pkg);
				}
			}
		}
	}

	/**
	 * Returns null when the "packages" array is missing or any entry lacks a field, so one bad
	 * entry discards the whole list. An empty array yields an empty result, not null.
	 */
	private InventoryEntity[] parseInventory(JSONObject inventory) {
		InventoryEntity[] inv;
		try {
			JSONArray packages = inventory.optJSONArray("packages");
			if (packages == null) {
				inv = null;
			} else {
				inv = new InventoryEntity[packages.length()];
				for (int i = 0; i < packages.length(); i++) {
					InventoryEntity p = new InventoryEntity(packages.getJSONObject(i));
					inv[i] = p;
				}
			}
		} catch (JSONException e) {
			Log.d(tag, "failed to parse inventory list");
			inv = null;
		}
		return inv;
	}

	/**
	 * Overwrites inv.json in the key directory with the Base64-encoded JSON text; a write failure
	 * is only logged.
	 */
	private void dump(JSONObject inventory) {
		if (inventory != null) {

			try {
				File inv = new File(App.getKeyDirPath() + File.separator + INVENTORY_FILENAME);
				try (OutputStream os = new Base64OutputStream(new FileOutputStream(inv), android.util.Base64.DEFAULT)) {
					os.write(inventory.toString().getBytes());
				}

			} catch (IOException e) {

				Log.d(tag, "failed to store inventory list to sdcard");
			}
		}
	}

	/**
	 * Reverses dump. A missing, unreadable or malformed file yields an empty JSONObject, which
	 * parseInventory turns into null because it lacks "packages".
	 */
	private JSONObject load() {
		JSONObject json = new JSONObject();

		File inv = new File(App.getKeyDirPath() + File.separator + INVENTORY_FILENAME);
		if (!inv.exists()) {
			return json;
		}
		try (InputStream is = new Base64InputStream(new FileInputStream(inv), android.util.Base64.DEFAULT)) {
			StringBuilder builder = new StringBuilder();
			byte[] buff = new byte[1024];
			int size = 0;
			int len = 0;
			while ((len = is.read(buff)) != -1) {
				builder.append(new String(buff, 0, len));
				size += len;
			}

			json = new JSONObject(builder.toString());
		} catch (IOException e) {

			Log.d(tag, "failed to load inventory list from sdcard");
		} catch (JSONException e) {

			Log.d(tag, "failed to load inventory list from sdcard");
		}
		Log.d(tag, "load: " + json.toString());
		return json;
	}

	/**
	 * Parses the file only as an EncodedZipPackage and appends it as copy count+1. Returns the new
	 * key, or null with the registry unchanged when parsing fails.
	 */
	private synchronized String addPackageCopy(File file) {
		Log.d(tag, "addPackageCopy(): " + file.getAbsolutePath());
		Package pkg = null;
		try {
			pkg = new EncodedZipPackage(file);
		} catch (Exception e) {
			Log.e(tag, "Encoded zip file read error ", e);
		}
		if (pkg != null) {
			int cnt = getInstanceNumber(pkg.getPackageId());
			Log.d(tag, "adding copy #" + (cnt + 1) + " of purchased package " + pkg.getPackageId());
			pkg.setOrderId(++cnt);
			mPackages.put(pkg.getId(), pkg);
		} else {
			return null;
		}
		return pkg.getId();
	}

	/**
	 * Scans copies 1..n in order and overwrites, in place, the first one that is a developer
	 * ZipPackage or has another version; otherwise appends copy n+1. Example: two developer
	 * copies, bought 3: the first call replaces copy 1, the second replaces copy 2 and deletes its
	 * file, the third appends copy 3.
	 */
	private synchronized String upsertPackage(File file, boolean first) {
		Log.d(tag, "upsertPackage(): " + file.getAbsolutePath());
		Package pkg = null;
		try {
			pkg = new EncodedZipPackage(file);
		} catch (Exception e) {
			Log.e(tag, "Encoded zip file read error ", e);
		}

		// DownloadCompleted passes first=true only on its first call; a file that fails to parse
		// on that call is deleted.
		if (pkg == null && first) {
			file.delete();
			return null;
		} else {
			int cnt = getInstanceNumber(pkg.getPackageId());
			for (int i = 0; i < cnt; i++) {

				if (ZipPackage.class.getName().equals(mPackages.get(pkg.getPackageId() + ":" + (i + 1)).getClass().getName())) {

					// A missing copy i+2 means copy i+1 is the top one, so getPackageFile below
					// returns the file of the copy being replaced.
					Package next = mPackages.get(pkg.getPackageId() + ":" + (i + 2));
					if (next == null) {
						Log.d(tag, "deleting file of the last existing developer package " + pkg.getPackageId() + "copy");
						File f = getPackageFile(pkg.getPackageId());
						f.delete();
					}

					Log.d(tag, "replacing developer package " + pkg.getPackageId() + " with the backend version at position " + (i + 1));
					pkg.setOrderId(i + 1);
					mPackages.put(pkg.getId(), pkg);
					return pkg.getId();
				} else if (!mPackages.get(pkg.getPackageId() + ":" + (i + 1)).getVersion().equals(pkg.getVersion())) {
					Package next = mPackages.get(pkg.getPackageId() + ":" + (i + 2));
					if (next == null) {
						Log.d(tag,
								"deleting file of the last " + pkg.getPackageId() + "copy v."
										+ mPackages.get(pkg.getPackageId() + ":" + (i + 1)).getVersion());
						File f = getPackageFile(pkg.getPackageId());
						f.delete();
					}

					Log.d(tag, "replacing " + pkg.getPackageId() + " v." + mPackages.get(pkg.getPackageId() + ":" + (i + 1)).getVersion() + " with v."
							+ pkg.getVersion() + " at position " + (i + 1));
					pkg.setOrderId(i + 1);
					mPackages.put(pkg.getId(), pkg);
					return pkg.getId();
				}
			}
			if (cnt == 0) {
				Log.d(tag, "adding copy #1 of purchased package " + pkg.getPackageId());
			} else {
				Log.d(tag, "adding copy #" + (cnt + 1) + " of purchased package " + pkg.getPackageId());
			}
			pkg.setOrderId(++cnt);
			mPackages.put(pkg.getId(), pkg);
		}
		return pkg.getId();
	}

	/**
	 * Every copy registered from the deleted file shares its path, so all are removed together.
	 * Keys are collected before removal, and one PackageRemove lists them; nothing is posted when
	 * no path matches.
	 */
	private synchronized void removePackage(File file) {
		Log.d(tag, "removePackage " + file.getName());
		String path = file.getAbsolutePath();

		List<String> packageIds = new ArrayList<String>();
		for (Package p : mPackages.values()) {
			if (p.getPath().equals(path)) {
				packageIds.add(p.getId());
			}
		}

		if (packageIds.size() != 0) {
			for (String packageId : packageIds) {
				Log.d(tag, "removed package matched with package id " + packageId);
				mPackages.remove(packageId);
			}
			EventBus.getDefault().post(new E.PackageRemove(packageIds));
		} else {
			Log.d(tag, "removed package didn't match with any package in the inventory");
		}
	}

	/**
	 * Handles a file appearing in a watched directory as a developer package. If any copy of the
	 * id exists, numbering restarts at 1 so existing entries are overwritten in place. If the user
	 * bought the package, the backend file of the top copy, if one is here, is deleted and as many
	 * developer copies are registered as were bought.
	 */
	private synchronized void replacePackage(File file) {
		Log.d(tag, "replacePackage " + file.getAbsolutePath());

		Package pkg = null;
		try {
			pkg = new ZipPackage(file);
		} catch (Exception e) {
			Log.e(tag, "Zip file read error ", e);
		}
		if (pkg == null) {
			Log.d(tag, "failed to unzip developer driver package");
			file.delete();
		} else {
			String packageId = pkg.getPackageId();
			int cnt = getPackageCount(packageId);
			int orderId = getInstanceNumber(pkg.getPackageId()) + 1;
			boolean exists = containsPackage(packageId);
			if (exists) {
				orderId = 1;
			}
			if (cnt > 0 && exists) {
				Log.d(tag, "deleting file of the existing backend package " + packageId + " copy");
				// Called before the new entry is put, so it still returns the path of the current
				// top copy.
				File f = getPackageFile(pkg.getPackageId());
				f.delete();
			}
			pkg.setOrderId(orderId);

			mPackages.put(pkg.getId(), pkg);
			EventBus.getDefault().post(new E.PackageUpdate(pkg));

			if (cnt != 0) {
				Log.d(tag, "user owns " + cnt + " copies of package " + pkg.getPackageId());
				Log.d(tag, (cnt - 1) + " more package copies need to be replaced");

				// Further copies are parsed again from the same developer file, numbered 2 up to
				// the bought count.
				for (int i = 0; i < cnt - 1; i++) {
					pkg = null;
					try {
						pkg = new ZipPackage(file);
					} catch (IOException e) {
						Log.e(tag, "Zip file read error ", e);
					} catch (JSONException e) {
						Log.e(tag, "Zip file read error ", e);
					}
					if (pkg == null) {

						Log.d(tag, "failed to replace " + (i + 2) + " copy of package " + packageId);
						break;
					} else {
						Log.d(tag, "replacing " + (i + 2) + " copy of package " + packageId);
						pkg.setOrderId(++orderId);
						mPackages.put(pkg.getId(), pkg);
						EventBus.getDefault().post(new E.PackageUpdate(pkg));
					}
				}
			} else {
				Log.d(tag, "user has never bought package " + packageId + " before");
				if (exists) {
					Log.d(tag, "there is developer version of package " + packageId + "on a device");
				} else {
					Log.d(tag, "no developer version of package " + packageId + " on a device");
				}
			}
		}
	}

	/**
	 * Recreates the deleted directory; for either watched path, a fresh observer is started on it.
	 * All registered keys, including those from the other directory, are reported removed and the
	 * registry is cleared.
	 */
	public void onEvent(E.DirectoryDeleted e) {
		Log.d(tag, "DirectoryDeleted event received: path " + e.path);

		File dir = new File(e.path);
		dir.mkdirs();

		if (e.path.equals(App.getTargetDirPath())) {
			Log.d(tag, "reset external target directory observer");
			mExternalContentObserver = new ContentObserver(App.getTargetDirPath());
			mExternalContentObserver.startWatching();
		} else if (e.path.equals(App.getInternalDirPath())) {
			Log.d(tag, "reset internal target directory observer");
			mInternalContentObserver = new ContentObserver(App.getInternalDirPath());
			mInternalContentObserver.startWatching();
		}
		List<String> packageIds = new ArrayList<String>(mPackages.size());
		packageIds.addAll(mPackages.keySet());
		EventBus.getDefault().post(new E.PackageRemove(packageIds));
		mPackages.clear();
	}

	/**
	 * Every created file is handled as a developer package; replacePackage deletes one that fails
	 * to parse as a ZipPackage.
	 */
	public void onEvent(E.FileCreated e) {
		Log.d(tag, "FileCreated event received: path " + e.path);
		File file = new File(e.path);
		replacePackage(file);
	}

	public void onEvent(E.FileDeleted e) {
		Log.d(tag, "FileDeleted event received: path " + e.path);

		// In a debuggable build the registry keeps entries for deleted files; only non-debuggable
		// builds remove them.
		boolean debug = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (!debug) {
			File file = new File(e.path);
			removePackage(file);
		}
	}

	/**
	 * Moves are only logged; the registry is unchanged.
	 */
	public void onEvent(E.FileMoved e) {
		Log.d(tag, "FileMoved event received: path " + e.path);
	}

	/**
	 * Downloads with a non-null exception are ignored. Otherwise a background thread moves the
	 * file into the target directory, registers it, fetches its icon, and adds copies up to the
	 * bought count before updating the notification. At each logout check, cancel empties the
	 * whole registry and deletes the file.
	 */
	public void onEvent(final E.DownloadCompleted e) {
		Log.d(tag, "DownloadCompleted event received");

		if (e.exception == null) {
			new Thread() {

				@Override
				public void run() {

					NotificationUtils nu = NotificationUtils.getInstance(mContext);
					File f = e.file;

					String newPath = App.getTargetDirPath() + File.separator + f.getName();
					Log.d(tag, "rename downloaded file to " + newPath);

					File newFile = new File(newPath);

					// renameTo can fail, for example across file systems; the download
					// notification is then replaced by a failure notice.
					if (!f.renameTo(newFile)) {
						Log.d(tag, "failed to move downloaded package from tmp to target dir");
						nu.cancelNotification(e.downloadId);
						nu.createFailureNotification(f.getName());
					} else {
						Bitmap icon = null;
						if (!App.getApiService().isLoggingOut()) {
							String packageId = upsertPackage(newFile, true);
							if (packageId == null) {
								Log.d(tag, "failed to add a new package");
								nu.cancelNotification(e.downloadId);
								nu.createFailureNotification(newFile.getName());
							} else {
								String baseIconUrl = mPackages.get(packageId).getIconUrl();
								if (!App.getApiService().isLoggingOut()) {
									if (baseIconUrl != null) {

										String iconUrl = App.formatIconUrl(mContext, baseIconUrl);
										Log.d(tag, "icon url: " + iconUrl);
										icon = IconLoader.downloadPackageIcon(App.getPackageIconDirPath(), mPackages.get(packageId).getPackageId(),
												iconUrl);
									}

									EventBus.getDefault().post(new E.PackageUpdate(mPackages.get(packageId)));
									// The part after ':' is the copy number just assigned.
									// Example: key "abc:1" with a bought count of 3 leads to 2
									// more upsertPackage calls below.
									String[] tokens = packageId.split(":");

									int index = 0;
									try {
										index = Integer.parseInt(tokens[1]);
										Log.d(tag, index + " copy(s) of " + tokens[0] + " has already been added");
									} catch (NumberFormatException exc) {
										throw new RuntimeException("Failed to parse package index");
									}

									if (!App.getApiService().isLoggingOut()) {
										int num = getPackageCount(mPackages.get(packageId).getPackageId());
										for (int i = 0; i < num - index; i++) {
											// Each call re-parses the same file and either
											// overwrites a developer or outdated copy or appends a
											// new one.
											String pkgId = upsertPackage(newFile, false);
											if (pkgId == null) {
												Log.d(tag, "failed to add a new copy of package " + packageId);
												nu.cancelNotification(e.downloadId);
												nu.createFailureNotification(newFile.getName());
												return;
											} else if (App.getApiService().isLoggingOut()) {
												cancel(newFile);
												return;
											}
											EventBus.getDefault().post(new E.PackageUpdate(mPackages.get(pkgId)));
										}

										if (!App.getApiService().isLoggingOut()) {
											// TODO handle exceptions (rename
											// failed/decode exc/ioexc) with
											// notifications as well
											if (nu.getNotificationType(e.downloadId) == NotificationUtils.DOWNLOAD_NOTIFICATION_TYPE) {
												nu.decrementLeftDownloads(e.downloadId);
												if (nu.hasPendingDownloads(e.downloadId)) {
													Log.d(tag, "keep displaying download notification. It's not done yet.");
												} else {
													Log.d(tag, "last download is done. Show final info notification");
													int cnt = nu.getNotificationCount(e.downloadId);
													nu.cancelNotification(e.downloadId);
													if (cnt > 1) {
														nu.createMultipleInfoNotification(e.downloadId, cnt);
													} else {
														String packageName = mPackages.get(packageId).getName();
														nu.createSingleInfoNotification(e.downloadId, packageId, packageName, icon);
													}
												}
											}
										} else {
											cancel(newFile);
											nu.cancelAll();
										}
									} else {
										cancel(newFile);
									}
								} else {
									cancel(newFile);
								}

							}
						} else {
							cancel(newFile);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Clears every registry entry, not just this file's, and deletes the file while both observers
	 * are stopped.
	 */
	private void cancel(File f) {
		mPackages.clear();

		mExternalContentObserver.stopWatching();
		mInternalContentObserver.stopWatching();
		f.delete();
		mExternalContentObserver.startWatching();
		mInternalContentObserver.startWatching();
	}

	/**
	 * Deletes the file of the first copy with this id whose file still exists; copies from one
	 * file share its path, so one delete covers them all. Registry entries are not removed here.
	 */
	public void onEvent(E.PurchaseRemovalCompleted e) {
		Log.d(tag, "PurchaseRemovalCompleted received: id=" + e.id);
		for (Package p : mPackages.values()) {
			Log.d(tag, "package id:" + p.getPackageId());
			if (p.getPackageId().equals(e.id)) {

				File f = new File(p.getPath());
				if (f.exists()) {

					Log.d(tag, "deleting trial driver " + e.id + "package file: " + f.delete());
					break;
				}
			}
		}
	}

	/**
	 * One inventory line: package id, SKU, display name, bought count and version. It is
	 * non-static, so each instance belongs to a PackageManager.
	 */
	public class InventoryEntity {

		private String mId;
		private String mSku;
		private String mName;
		private int mCount;
		private String mVersion;

		public InventoryEntity(String id, String sku, String name, int count, String version) {
			this.mId = id;
			this.mSku = sku;
			this.mName = name;
			this.mCount = count;
			this.mVersion = version;
		}

		/**
		 * All five keys are required. A missing key or a non-numeric count throws JSONException,
		 * which parseInventory turns into a null inventory.
		 */
		public InventoryEntity(JSONObject obj) throws JSONException {
			this.mId = obj.getString("id");
			this.mSku = obj.getString("sku");
			this.mName = obj.getString("name");
			this.mCount = obj.getInt("count");
			this.mVersion = obj.getString("version");
		}

		public String getId() {
			return mId;
		}

		public String getSku() {
			return mSku;
		}

		public String getName() {
			return mName;
		}

		public int getCount() {
			return mCount;
		}

		public String getVersion() {
			return mVersion;
		}
	}
}
