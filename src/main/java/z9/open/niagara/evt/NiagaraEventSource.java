/*
 * The station's feed of live events, started and stopped by the controller.
 */
package z9.open.niagara.evt;

/** Reports live Niagara events to one listener between start and stop. */
public interface NiagaraEventSource {

    void start(NiagaraEventListener listener) throws Exception;

    void stop() throws Exception;
}
