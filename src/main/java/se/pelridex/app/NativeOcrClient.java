/*
 * Reads LaTeX from an image through a server, tied to the in-memory login session. readResult
 * first asks the server whose access token this is; only if the answer matches the session owner
 * does it send the image for OCR and parse the reply. Between every step it checks for
 * cancellation and that the session store still holds this session. Any 401 clears the store, but
 * only if it still holds that same session.
 */
package se.pelridex.app;

import org.json.JSONObject;

final class NativeOcrClient {
    /**
     * Wire lets the two network calls be replaced through the second constructor; the default
     * forwards to NativeHttps with the session's server and access token.
     */
    interface Wire {
        String identity(MemoryAuthSession.Session session,long deadline)throws Exception;
        JSONObject ocr(MemoryAuthSession.Session session,byte[] image,long deadline,
                NativeHttps.Cancellation cancellation)throws Exception;}
    private final MemoryAuthSession ram;private final Wire wire;
    NativeOcrClient(MemoryAuthSession ram){this(ram,new Wire(){@Override public String identity(
            MemoryAuthSession.Session s,long deadline)throws Exception{
            return NativeHttps.identityBefore(s.attempt.server,s.access,deadline);}
            @Override public JSONObject ocr(MemoryAuthSession.Session s,byte[] image,long deadline,
                    NativeHttps.Cancellation cancellation)throws Exception{
                return NativeHttps.ocrBefore(s.attempt.server,s.access,image,deadline,cancellation);}});}
    NativeOcrClient(MemoryAuthSession ram,Wire wire){this.ram=ram;this.wire=wire;}
    String read(MemoryAuthSession.Session session,byte[] image,NativeHttps.Cancellation cancellation)
            throws Exception{return readResult(session,image,cancellation).latex;}
    NativeOcrResult readResult(MemoryAuthSession.Session session,byte[] image,NativeHttps.Cancellation cancellation)
            throws Exception{
        // All steps share one 180-second budget measured on the monotonic nanoTime clock, and the
        // identity call is capped at 30 seconds of it.
        long deadline=System.nanoTime()+180_000_000_000L;
        try{require(session,cancellation);String owner=wire.identity(session,Math.min(deadline,System.nanoTime()
                +30_000_000_000L));require(session,cancellation);
            if(!session.owner.equals(owner))throw new NativeHttps.Failure(401);
            JSONObject json=wire.ocr(session,image,deadline,cancellation);require(session,cancellation);
            // The deadline is checked again after the reply and after parsing, since those steps
            // may overrun it; running out is reported as 408.
            if(System.nanoTime()>deadline)throw new NativeHttps.Failure(408);
            NativeOcrResult result=NativeOcrResult.from(json);require(session,cancellation);
            if(System.nanoTime()>deadline)throw new NativeHttps.Failure(408);return result;}
        catch(NativeHttps.Failure failure){if(failure.status==401){synchronized(ram){
                if(ram.matches(session,System.currentTimeMillis()))ram.clear();}}throw failure;}}
    private void require(MemoryAuthSession.Session session,NativeHttps.Cancellation cancellation)
            throws NativeHttps.Failure{cancellation.check();
        if(!ram.matches(session,System.currentTimeMillis()))throw new NativeHttps.Failure(401);}
    /**
     * Control characters other than CR, LF and tab are rejected before trimming, so one at either
     * end still fails. The trimmed text must be non-empty; for example, "  x^2\n" yields "x^2".
     */
    static String formula(JSONObject object)throws Exception{String latex=NativeProtocol.string(object,"latex",2048);
        for(int i=0;i<latex.length();i++){char c=latex.charAt(i);
            if(c<0x20&&"\r\n\t".indexOf(c)<0)throw new IllegalArgumentException("OCR control character");}
        String safe=latex.trim();if(safe.isEmpty())throw new IllegalArgumentException("Empty OCR");return safe;}
}
