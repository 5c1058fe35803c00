/*
 * Checks and packages compiled app images so that a binary stays tied to its exact source and
 * target. target fixes the shape of a target description, image walks the binary's segment headers
 * and checks its XOR byte and trailing SHA-256, create wraps a checked image into the
 * CodeRonRemoteBuild envelope, and receive re-verifies such an envelope and returns the decoded
 * bytes. Every failed check goes through require as an IOException with one generic message.
 * Hashes and comparisons use canonical JSON text from wire, so key order never matters.
 */
package com.meldebex.coderon;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

final class CompiledPackage {
    /**
     * serviceAbi must equal ABI; COMPILER goes into created artifacts and is one of two ids
     * receive accepts.
     */
    static final String ABI = "coderon-service-121-esp32-3.3.0", COMPILER = "coderon-android-arm64-esp32-3.3.0";
    static String wire(JSONObject object) throws Exception { return CodeRonCanonicalJson.stringify(object); }
    static String hash(byte[] bytes) throws Exception { return OfflineCompiler.hash(bytes); }
    /**
     * hash(wire(x)) therefore hashes the UTF-8 bytes of canonical JSON.
     */
    static String hash(String value) throws Exception { return hash(value.getBytes(StandardCharsets.UTF_8)); }
    static void require(boolean condition) throws IOException { if (!condition) throw new IOException("Hazir dosya dogrulanamadi."); }
    /**
     * Requires exactly these five keys and returns a canonical copy.
     */
    static JSONObject target(JSONObject target) throws Exception {
        Set<String> keys = new TreeSet<>(); Iterator<String> names = target.keys(); while (names.hasNext()) keys.add(names.next());
        require(keys.equals(new TreeSet<>(Arrays.asList("schema","model","serviceName","maximumBytes","serviceAbi"))));
        // maximumBytes must be whole and within 256..0x1E0000, so 4096.0 passes while 4096.5 fails
        // because its doubleValue differs from the truncated optLong.
        require(target.optInt("schema")==1 && Arrays.asList("NEXTRON","SPEEDRON").contains(target.optString("model")) && target.optString("serviceName").matches("[A-Za-z0-9 _.\\-]{1,31}") && target.opt("maximumBytes") instanceof Number && ((Number) target.get("maximumBytes")).doubleValue()==target.optLong("maximumBytes") && target.optLong("maximumBytes")>=256 && target.optLong("maximumBytes") <= 0x1E0000 && ABI.equals(target.optString("serviceAbi")));
        return new JSONObject(wire(target));
    }
    /**
     * Reads an unsigned little-endian 32-bit value; bytes 01 02 00 00 give 0x0201, which is 513.
     */
    static long u32(byte[] bytes, int off) { return (bytes[off]&255L) | ((bytes[off+1]&255L)<<8) | ((bytes[off+2]&255L)<<16) | ((bytes[off+3]&255L)<<24); }
    static void image(byte[] bytes) throws Exception {
        require(bytes.length >= 256 && bytes.length <= 0x1E0000 && (bytes[0]&255)==0xE9 && (bytes[1]&255)>=1 && (bytes[1]&255)<=16 && bytes[12]==0 && bytes[13]==0 && bytes[23]==1);
        int off=24, xor=0xEF;
        // From offset 24, each of 1 to 16 segments has an 8-byte header (load, length) and then
        // length bytes, a multiple of 4 inside the buffer; the first segment has a fixed load
        // value, at least 256 bytes and a fixed leading word, and all segment bytes are XORed from
        // 0xEF.
        for(int i=0;i<(bytes[1]&255);i++){require(off<=bytes.length-8); long load=u32(bytes,off); long length=u32(bytes,off+4); off+=8; require(length<=0x1E0000 && length%4==0 && off<=bytes.length-length); int size=(int)length; require(i!=0||(load==0x3F400020 && size>=256 && u32(bytes,off)==0xABCD5432L)); for(int j=0;j<size;j++) xor^=bytes[off+j]&255; off+=size;}
        // Padding runs to the next offset with its low four bits set: off 100 gives end 111, bytes
        // 100..110 are zero, 111 holds the XOR, and 112..143 hold the SHA-256 of bytes 0..111, for
        // a total length of 144.
        int end=off|15; require(end+33==bytes.length); for(int i=off;i<end;i++) require(bytes[i]==0); require((bytes[end]&255)==xor); require(MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(bytes,end+1)), Arrays.copyOfRange(bytes,end+1,bytes.length)));
    }
    static JSONObject create(JSONObject sourceObject, JSONObject targetObject, byte[] bytes) throws Exception {
        JSONObject source=CodeRonNormalSender010.snapshot(sourceObject), target=target(targetObject); image(bytes); require(source.getString("product").equals(target.getString("model")) && bytes.length <= target.getInt("maximumBytes"));
        String profile=hash(source.getString("runtimeId")), marker="CODERON_SPP_ALIAS_V1_"+hash(target.getString("serviceName")); String ascii=new String(bytes, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char; the service-name marker must occur exactly once,
        // and the service tag and runtime profile hash must appear.
        int at=ascii.indexOf(marker); require(at>=0 && ascii.indexOf(marker,at+1)<0 && ascii.contains("CODERON_SERVICE_"+source.getString("product")+"_121") && ascii.contains(profile));
        JSONObject artifact=new JSONObject().put("format","esp32-app").put("encoding","base64").put("payload",Base64.encodeToString(bytes,Base64.NO_WRAP)).put("sha256",hash(bytes)).put("byteSize",bytes.length).put("sourceSha256",hash(wire(source))).put("runtimeProfile",profile).put("compilerId",COMPILER);
        JSONObject result=new JSONObject().put("format","CodeRonRemoteBuild").put("schema",1).put("source",source).put("target",target).put("artifact",artifact);
        // The canonical UTF-8 envelope may not exceed 8,000,000 bytes.
        require(wire(result).getBytes(StandardCharsets.UTF_8).length <= 8_000_000); return result;
    }
    /**
     * The summary for status; targetDigest hashes the revalidated canonical target.
     */
    static JSONObject info(JSONObject envelope) throws Exception { JSONObject artifact=envelope.getJSONObject("artifact"); return new JSONObject().put("kind","sender-compiled-v1").put("sourceSha256",artifact.getString("sourceSha256")).put("targetDigest",hash(wire(target(envelope.getJSONObject("target"))))).put("binarySha256",artifact.getString("sha256")).put("byteSize",artifact.getInt("byteSize")).put("compilerId",artifact.getString("compilerId")); }
    /**
     * Fails on any missing or extra key.
     */
    static void keys(JSONObject object,String...expected) throws Exception { Set<String> got=new TreeSet<>(); Iterator<String> names=object.keys(); while(names.hasNext()) got.add(names.next()); require(got.equals(new TreeSet<>(Arrays.asList(expected)))); }
    static final class Received { final JSONObject source,target; final byte[] bytes; final String sha256; Received(JSONObject source,JSONObject target,byte[] bytes,String sha256){this.source=source;this.target=target;this.bytes=bytes;this.sha256=sha256;} }
    static Received receive(JSONObject root,JSONObject target) throws Exception {
        keys(root,"format","schema","source","target","artifact"); require("CodeRonRemoteBuild".equals(root.optString("format")) && root.opt("schema") instanceof Number && root.getDouble("schema")==1.0);
        JSONObject source=CodeRonNormalSender010.snapshot(root.getJSONObject("source")), reported=target(root.getJSONObject("target")), artifact=root.getJSONObject("artifact");
        // The source must already be normalized, and the reported target must canonically equal
        // the local target; boardProfile, runtime and the first three fqbn parts are also fixed.
        require(wire(source).equals(wire(root.getJSONObject("source"))) && wire(reported).equals(wire(target(target))) && source.getString("product").equals(reported.getString("model")) && source.optString("boardProfile").equals(source.getString("product")+"_OTA") && Arrays.asList("free","tactics").contains(source.optString("runtime")) && source.optString("fqbn").split(":").length>=3 && source.optString("fqbn").split(":")[0].equals("esp32") && source.optString("fqbn").split(":")[1].equals("esp32") && source.optString("fqbn").split(":")[2].equals("esp32"));
        keys(artifact,"format","encoding","payload","sha256","byteSize","sourceSha256","runtimeProfile","compilerId"); require("esp32-app".equals(artifact.optString("format")) && "base64".equals(artifact.optString("encoding")) && Arrays.asList(COMPILER,"coderon-pc-esp32-3.3.0").contains(artifact.optString("compilerId")) && artifact.opt("byteSize") instanceof Number && artifact.getDouble("byteSize")==artifact.getLong("byteSize") && artifact.getInt("byteSize")>=256 && artifact.getInt("byteSize")<=reported.getInt("maximumBytes") && hash(wire(source)).equals(artifact.optString("sourceSha256")) && hash(source.getString("runtimeId")).equals(artifact.optString("runtimeProfile")) && artifact.optString("sha256").matches("[a-f0-9]{64}"));
        // Length must be padded base64: byteSize 1000 gives (1002/3)*4 = 1336; re-encoding must
        // give the same text, and then the same image and marker checks as create apply.
        String payload=artifact.getString("payload"); require(payload.length()==((artifact.getInt("byteSize")+2)/3)*4 && payload.matches("[A-Za-z0-9+/]*={0,2}")); byte[] bytes=Base64.decode(payload,Base64.DEFAULT); require(bytes.length==artifact.getInt("byteSize") && Base64.encodeToString(bytes,Base64.NO_WRAP).equals(payload) && hash(bytes).equals(artifact.getString("sha256"))); image(bytes); String ascii=new String(bytes,StandardCharsets.ISO_8859_1), marker="CODERON_SPP_ALIAS_V1_"+hash(reported.getString("serviceName")); int at=ascii.indexOf(marker); require(at>=0 && ascii.indexOf(marker,at+1)<0 && ascii.contains("CODERON_SERVICE_"+source.getString("product")+"_121") && ascii.contains(artifact.getString("runtimeProfile")) && wire(root).getBytes(StandardCharsets.UTF_8).length<=8_000_000);
        return new Received(source,reported,bytes,artifact.getString("sha256"));
    }
}
