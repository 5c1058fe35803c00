/*
 * Runs one background compile at a time for a reviewed source snapshot and hands out its checked
 * result once. start checks the account context and the snapshot hash, then a daemon thread asks
 * the Environment for a target, validates it, compiles, and wraps the bytes through
 * CompiledPackage while moving the job's stage through STAGES. status, cancel and take reach the
 * job only through owned, which re-checks build id, owner and the captured context. The single job
 * field is the shared state, and start, cancel, invalidate, take and the thread's final commit all
 * lock on this instance.
 */
package com.meldebex.coderon;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

// Onayli snapshot'i gonderen cihazda derler ve yalniz dogrulanmis artifact'i verir.
final class CompiledBuildJobs {
    /**
     * The Environment gets this so its slow target and compile work can poll check, register an
     * abort hook and report stage names; by default phase ignores the name.
     */
    interface Control { void check() throws Exception; void onCancel(Runnable c); default void phase(String stage) {} }
    /**
     * check throws when a captured context is no longer acceptable; target and compile do the slow
     * work and receive the job's Control.
     */
    interface Environment {
        long now();
        JSONObject capture() throws Exception;
        void check(JSONObject context) throws Exception;
        JSONObject target(JSONObject request, Control control) throws Exception;
        byte[] compile(JSONObject source, JSONObject target, Control control) throws Exception;
    }

    /**
     * The build thread writes these fields while status, cancel and take read them from other
     * threads, so cross-thread fields are volatile.
     */
    static final class Job {
        final String id=UUID.randomUUID().toString(); JSONObject context,source,target; String sourceText,sourceSha,share,error;
        /**
         * state moves from compiling to ready, failed or cancelled; used becomes true once take
         * has handed out the envelope.
         */
        long created; volatile String state="compiling"; volatile String stage="target"; volatile boolean running=true,used,cancelled; volatile Runnable cancel;
        volatile JSONObject envelope; volatile String failedStage,category,details; volatile long durationMs; Thread thread;
    }
    /**
     * phase accepts only these names, so an unknown name from the Environment leaves the stage
     * unchanged.
     */
    final Environment env; static final Set<String> STAGES=new HashSet<>(Arrays.asList("target","target_validate","compiler_prepare","source_prepare","compile","compiler_execute","artifact_validate"));
    volatile Job job;
    CompiledBuildJobs(Environment environment){env=environment;}

    /**
     * Refuses while a build runs; the snapshot is normalized, canonicalized and hashed, and it
     * must equal the request's sha256, so only the reviewed source is compiled.
     */
    synchronized JSONObject start(JSONObject request)throws Exception{
        if(job!=null&&job.running)throw new Exception("Gonderen cihazda derleme suruyor.");
        Job current=new Job(); current.context=env.capture(); env.check(current.context);
        if(!request.getString("owner").equals(current.context.getString("uid")))throw new Exception("Hesap degisti.");
        current.source=CodeRonNormalSender010.snapshot(request.getJSONObject("snapshot"));
        current.sourceText=CompiledPackage.wire(current.source); current.sourceSha=CompiledPackage.hash(current.sourceText);
        if(!current.sourceSha.equals(request.getString("sha256")))throw new Exception("Incelenen kaynak degisti.");
        // job is replaced only after every check passed, so a rejected request leaves the previous
        // job visible.
        current.share=request.getString("sessionId"); current.created=env.now(); job=current;
        JSONObject requestCopy=new JSONObject(request.toString());
        // Fails once the context is rejected, a newer start or invalidate has replaced this job,
        // the job is cancelled, or 900000 env.now() units have passed since creation.
        Control control=new Control(){public void check()throws Exception{env.check(current.context); if(job!=current||current.cancelled||env.now()-current.created>=900000L)throw new Exception("Derleme baglami kapandi.");}
            // If cancellation already happened, a hook registered late still runs at once.
            public void onCancel(Runnable c){current.cancel=c;if(current.cancelled)c.run();}
            public void phase(String value){if(STAGES.contains(value)){current.stage=value;}}};
        // A check follows every slow step, so a result from a cancelled, replaced or expired build
        // is dropped.
        current.thread=new Thread(()->{try{control.check();JSONObject target=env.target(requestCopy,control);control.phase("target_validate");current.target=CompiledPackage.target(target);control.check();
                if(!current.target.getString("model").equals(current.source.getString("product")))throw new Exception("Kart modeli degisti.");
                control.phase("compile");byte[] bytes=env.compile(new JSONObject(current.sourceText),current.target,control);control.check();control.phase("artifact_validate");JSONObject envelope=CompiledPackage.create(current.source,current.target,bytes);control.check();
                // Inside the lambda, this is the CompiledBuildJobs instance, so the last check and
                // the switch to ready cannot interleave with cancel, invalidate or take.
                synchronized(this){control.check();current.envelope=envelope;current.state="ready";current.stage="ready";}
            }catch(Exception exception){current.envelope=null;current.failedStage=current.stage;
                // Without its own category, a failure is classed by the stage it reached: for
                // example, "target_validate" gives target_unavailable and "compiler_execute" gives
                // compiler_exception.
                if(exception instanceof CompiledBuildFailure)current.category=((CompiledBuildFailure)exception).category;else current.category=current.stage.startsWith("target")?"target_unavailable":current.stage.equals("artifact_validate")?"artifact_invalid":"compiler_exception";
                // A cancelled job keeps failedStage and category but gets no user message or
                // compiler details.
                if(!current.cancelled){
                    current.error=exception instanceof CompiledBuildFailure?exception.getMessage():current.failedStage.startsWith("target")?"G\u00fcncel kart hedefi al\u0131namad\u0131 veya do\u011frulanamad\u0131. Hen\u00fcz proje iste\u011fi g\u00f6nderilmedi.":current.failedStage.equals("artifact_validate")?"Derleme bitti; haz\u0131r dosya do\u011frulanamad\u0131. Hen\u00fcz proje iste\u011fi g\u00f6nderilmedi.":"G\u00f6nderen cihazdaki derleme tamamlanamad\u0131. Hen\u00fcz proje iste\u011fi g\u00f6nderilmedi.";
                    if(exception instanceof CompiledBuildFailure)current.details=((CompiledBuildFailure)exception).details;
                }
                current.stage=current.cancelled?"cancelled":"failed";current.state=current.stage;
            }finally{current.durationMs=Math.max(0,env.now()-current.created);current.running=false;}},"coderon-sender-build");
        current.thread.setDaemon(true);current.thread.start();
        return new JSONObject().put("buildId",current.id).put("status","compiling").put("stage",current.stage);
    }

    /**
     * A fresh context must match the start-time context in canonical form, so any change in the
     * account context blocks further access to the job.
     */
    Job owned(JSONObject request)throws Exception{Job current=job;JSONObject context=env.capture();env.check(context);if(current==null||!current.id.equals(request.optString("buildId"))||!request.optString("owner").equals(context.optString("uid"))||!CompiledPackage.wire(current.context).equals(CompiledPackage.wire(context)))throw new Exception("Yerel derleme kaydi artik gecerli degil.");return current;}
    /**
     * Polling an expired job cancels it as a side effect, and artifact info is shown only while
     * the job is ready and its envelope is untaken.
     */
    JSONObject status(JSONObject request)throws Exception{Job current=owned(request); if(env.now()-current.created>=900000L)cancel(request);JSONObject result=new JSONObject().put("buildId",current.id).put("status",current.state).put("stage",current.stage);
        if("ready".equals(current.state)&&!current.used&&current.envelope!=null)result.put("artifact",CompiledPackage.info(current.envelope));
        if(current.error!=null){result.put("message",current.error).put("diagnostic",diagnostic(current));if(current.details!=null&&!current.details.isEmpty())result.put("localCompilerDetails",current.details);}
        return result;}
    /**
     * durationMs is live while running and frozen afterwards; requestCreated is always false.
     */
    private JSONObject diagnostic(Job current)throws Exception{return new JSONObject().put("schema",1).put("status",current.state).put("failedStage",current.failedStage==null?JSONObject.NULL:current.failedStage).put("category",current.category==null?JSONObject.NULL:current.category).put("durationMs",current.running?Math.max(0,env.now()-current.created):current.durationMs).put("requestCreated",false);}
    /**
     * Skips owned checks and reports only the latest job in this process, with attempt null when
     * there is none.
     */
    JSONObject diagnosticExport()throws Exception{Job current=job;return new JSONObject().put("schema",1).put("scope","CURRENT_PROCESS_LAST_BUILD").put("attempt",current==null?JSONObject.NULL:diagnostic(current)).put("compilerOutputIncluded",false).put("sourceIncluded",false);}
    /**
     * stage stays "cancelling" until the thread ends and sets it to "cancelled"; the hook lets the
     * Environment abort its work.
     */
    synchronized JSONObject cancel(JSONObject request)throws Exception{Job current=owned(request);current.cancelled=true;current.envelope=null;current.state="cancelled";current.stage=current.running?"cancelling":"cancelled";if(current.cancel!=null)current.cancel.run();return new JSONObject().put("cancelled",true);}
    /**
     * Clearing job makes owned fail and makes a running thread's check fail through job!=current.
     */
    synchronized void invalidate(){Job current=job;if(current!=null){current.cancelled=true;current.envelope=null;if(current.cancel!=null)current.cancel.run();}job=null;}

    /**
     * The caller passes the source and target it is about to send, and both must match the
     * compiled ones in canonical form.
     */
    synchronized JSONObject take(JSONObject request,JSONObject sendingSource,JSONObject sendingTarget)throws Exception{Job current=owned(request);env.check(current.context);
        if(!"ready".equals(current.state)||current.running||current.used||current.envelope==null||current.cancelled||env.now()-current.created>=900000L||!current.share.equals(request.optString("sessionId"))||!current.sourceText.equals(CompiledPackage.wire(sendingSource))||!current.sourceSha.equals(request.optString("sha256"))||!CompiledPackage.wire(current.target).equals(CompiledPackage.wire(CompiledPackage.target(sendingTarget))))throw new Exception("Hazir dosya veya hedef degisti; yeniden derle.");
        // Single use: used is set and the envelope cleared, so a second take fails the ready
        // checks.
        JSONObject result=new JSONObject(CompiledPackage.wire(current.envelope));current.used=true;current.envelope=null;return result;}
}
