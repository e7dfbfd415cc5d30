/*
 * Stand-in for Google Play services' Wearable API (a host: the Play services app and the watch).
 * Written from the app's calls; the watch is the one WearableHost declares.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * The data layer of this process and the watch on its far side: it keeps the data items put,
 * hands changes and the watch's messages to the listeners (on the main thread), and lists the
 * nodes the watch declared.
 */
public final class WearableHost implements DataApi, MessageApi, NodeApi {

	public static final WearableHost INSTANCE = new WearableHost();

	private final Map<String, DataItem> items = new LinkedHashMap<String, DataItem>();
	private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
	private final List<DataListener> dataListeners = new CopyOnWriteArrayList<DataListener>();
	private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
	private final List<NodeListener> nodeListeners = new CopyOnWriteArrayList<NodeListener>();
	private int requestId;

	private WearableHost() {
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static PendingResult<Result> done(GoogleApiClient client) {
		return new PendingResult<Result>(client.isConnected() ? Status.SUCCESS : new Status(17, "not connected"));
	}

	// ------------------------------------------------------------ the watch's side

	/** The watch connects as a node of that id and name. */
	public synchronized void declareNode(final String id, final String displayName) {
		final Node node = new Node() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getDisplayName() {
				return displayName;
			}

			@Override
			public String toString() {
				return displayName + "@" + id;
			}
		};
		nodes.put(id, node);
		for (final NodeListener l : nodeListeners) {
			post(new Runnable() {
				@Override
				public void run() {
					l.onPeerConnected(node);
				}
			});
		}
	}

	public synchronized void removeNode(String id) {
		final Node node = nodes.remove(id);
		if (node != null) {
			for (final NodeListener l : nodeListeners) {
				post(new Runnable() {
					@Override
					public void run() {
						l.onPeerDisconnected(node);
					}
				});
			}
		}
	}

	/** The watch sends a message on a path. */
	public synchronized void sendMessage(final String sourceNodeId, final String path, final byte[] data) {
		final int id = ++requestId;
		final MessageEvent event = new MessageEvent() {
			@Override
			public int getRequestId() {
				return id;
			}

			@Override
			public String getPath() {
				return path;
			}

			@Override
			public byte[] getData() {
				return data;
			}

			@Override
			public String getSourceNodeId() {
				return sourceNodeId;
			}
		};
		for (final MessageListener l : messageListeners) {
			post(new Runnable() {
				@Override
				public void run() {
					l.onMessageReceived(event);
				}
			});
		}
	}

	/** The item last put at a path, or null. */
	public synchronized DataItem getDataItem(String path) {
		return items.get(path);
	}

	/** Forgets the items, nodes and listeners. */
	public synchronized void reset() {
		items.clear();
		nodes.clear();
		dataListeners.clear();
		messageListeners.clear();
		nodeListeners.clear();
	}

	// ------------------------------------------------------------ the phone's side

	@Override
	public PendingResult<Result> addListener(GoogleApiClient client, DataListener listener) {
		dataListeners.add(listener);
		return done(client);
	}

	@Override
	public PendingResult<Result> removeListener(GoogleApiClient client, DataListener listener) {
		dataListeners.remove(listener);
		return done(client);
	}

	@Override
	public PendingResult<Result> addListener(GoogleApiClient client, MessageListener listener) {
		messageListeners.add(listener);
		return done(client);
	}

	@Override
	public PendingResult<Result> removeListener(GoogleApiClient client, MessageListener listener) {
		messageListeners.remove(listener);
		return done(client);
	}

	@Override
	public PendingResult<Result> addListener(GoogleApiClient client, NodeListener listener) {
		nodeListeners.add(listener);
		return done(client);
	}

	@Override
	public PendingResult<Result> removeListener(GoogleApiClient client, NodeListener listener) {
		nodeListeners.remove(listener);
		return done(client);
	}

	@Override
	public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, final PutDataRequest request) {
		final Status status = client.isConnected() ? Status.SUCCESS : new Status(17, "not connected");
		if (status.isSuccess()) {
			synchronized (this) {
				// Items are keyed by the path alone, so there is one item per path whatever node
				// put it, unlike Play services, whose item URIs also carry the node id.
				items.put(request.getUri().getPath(), request);
			}
			// Every successful put is reported to each data listener as a change, even when the
			// data is the same as before, unlike Play services, which reports an item only when
			// its content changes.
			for (final DataListener l : dataListeners) {
				post(new Runnable() {
					@Override
					public void run() {
						l.onDataChanged(new DataEventBuffer(new DataEvent() {
							@Override
							public int getType() {
								return TYPE_CHANGED;
							}

							@Override
							public DataItem getDataItem() {
								return request;
							}
						}));
					}
				});
			}
		}
		return new PendingResult<DataItemResult>(new DataItemResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public DataItem getDataItem() {
				return request;
			}
		});
	}

	@Override
	public synchronized PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		final List<Node> list = new ArrayList<Node>(nodes.values());
		return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
			@Override
			public Status getStatus() {
				return Status.SUCCESS;
			}

			@Override
			public List<Node> getNodes() {
				return list;
			}
		});
	}
}
