package com.velnenor.androidapp.walkmate.communicator;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;

import java.util.List;

/**
 * When a {@link DataEventBuffer} needs to be processed it is possible to use this class.
 * It will help by filtering and processing the {@link DataEvent}s and finally processing the
 * {@link DataEventBuffer}
 * <p/>
 * Notice: Remember to release the {@link DataEventBuffer}, calling {@link com.google.android.gms.wearable.DataEventBuffer#release()}
 * when interaction is finished.
 * <p/>
 * <b>Usage example</b>:
 * <p/>
 * <pre>
 *     new DataEventBufferReader(dataEventBuffer, handler){
 *          {@code @Override}
 *           public void onDataChanged(DataEvent event) {
 *                //your code
 *           }
 *     };
 * </pre>
 * Implement {@link DataEventBufferReader#onDataChanged(DataEvent)} and, if needed, override
 * {@link DataEventBufferReader#onDataDeleted(DataEvent)}
 * and {@link DataEventBufferReader#onInteractionFinished(DataEventBuffer)}.
 */
public abstract class DataEventBufferReader {

    /**
     * Does nothing. This method can be used by subclasses to override some events.
     *
     * @param event the deleted event.
     *
     * @see DataEvent#TYPE_DELETED
     */
    public void onDataDeleted(DataEvent event) {
        //Default implementation does nothing
    }

    /**
     * MUST be implemented. This method is to read changes.
     *
     * @param event to filter. Should be a {@link DataEvent#TYPE_CHANGED}
     */
    public abstract void onDataChanged(DataEvent event);

    /**
     * Called after all events of the {@link DataEventBuffer} were processed. The buffer may be null.
     *
     * @param dataEventBuffer the processed data.
     */
    public void onInteractionFinished(DataEventBuffer dataEventBuffer) {
        //Default implementation does nothing
    }

    /**
     * Create and process the DataEventBuffer on the given handler.
     *
     * @param dataEvents data that will be interact.
     * @param handler    to interact with the {@link DataEventBuffer}
     */
    public DataEventBufferReader(final DataEventBuffer dataEvents, Handler handler) {
        // Posting returns at once. Events are handled later on the handler's thread, so the buffer
        // must not be released before onInteractionFinished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                interact(dataEvents);
            }
        });
    }

    /**
     * Create and process the {@link DataEventBuffer} on the given looper.
     *
     * @param dataEvents data that will be interact.
     * @param looper     to interact with the {@link DataEventBuffer}
     */
    public DataEventBufferReader(DataEventBuffer dataEvents, Looper looper) {
        // Convenience form that builds a handler on the looper. Processing is still asynchronous.
        this(dataEvents, new Handler(looper));
    }

    /**
     * Create and process the DataEventBuffer in the same call.
     * It is synchronous to the called thread
     *
     * @param dataEvents data that will be interact.
     */
    public DataEventBufferReader(DataEventBuffer dataEvents) {
        // Runs inside the superclass constructor, so the overridden callbacks execute before any
        // subclass field initializers or constructor body.
        interact(dataEvents);
    }

    /**
     * Using {@link #onDataChanged(DataEvent)} and {@link #onDataDeleted(DataEvent)} to send the
     * events.
     */
    private final void interact(DataEventBuffer dataEvents) {
        if (dataEvents != null) {
            // Freezing copies the events out of the buffer, so the list stays usable while
            // callbacks run.
            List<DataEvent> list = FreezableUtils.freezeIterable(dataEvents);
            for (DataEvent event : list) {
                // Event types other than deleted and changed are skipped without any callback.
                if (event.getType() == DataEvent.TYPE_DELETED) {
                    onDataDeleted(event);
                } else if (event.getType() == DataEvent.TYPE_CHANGED) {
                    onDataChanged(event);
                }
            }
        }
        // Always called, even for a null buffer, so releasing the buffer here covers every path.
        onInteractionFinished(dataEvents);
    }
}
