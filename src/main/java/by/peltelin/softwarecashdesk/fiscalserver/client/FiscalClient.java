/*
 * Lists the calls a client makes to the fiscal server: sending device events, submitting documents
 * for tickets, synchronising time, and running a raw HTTP request. Each method may fail with
 * IOException. The two submitDocument overloads are chosen by the argument's static type, and the
 * FiscalDocument one is deprecated.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client;

import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;

public interface FiscalClient {

    void sendEvent(DeviceEvent event) throws IOException;

    /**
     * Kept alongside the TokenDocument overload; a call resolves here only when the argument's
     * static type is FiscalDocument.
     */
    @Deprecated
    FiscalDocumentTicket submitDocument(FiscalDocument document) throws IOException;

    TokenDocumentTicket submitDocument(TokenDocument document) throws IOException;

    TimeSyncTicket synchronizeTime(TimeSync timeSync) throws IOException;

    HttpResponse execute(HttpRequest request) throws IOException;
}
