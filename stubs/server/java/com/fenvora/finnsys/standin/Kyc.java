package com.fenvora.finnsys.standin;

import com.fenvora.finnsys.standin.Ledger.Inv;
import com.fenvora.finnsys.standin.StandInServer.Req;
import com.fenvora.finnsys.standin.StandInServer.Res;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static com.fenvora.finnsys.standin.StandInServer.json;
import static com.fenvora.finnsys.standin.StandInServer.obj;

/** The KYC API (/kyc/v1/): channel and onboarding logins, captchas, document recognition, forms, video KYC and status. */
final class Kyc {
    private static final String BASE = "https://api.fundplatform.example:81/kyc/v1/";
    static final DateTimeFormatter DOC_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private final Ledger l;
    private final Platform platform;
    private final Map<String, JSONObject> channels = new LinkedHashMap<>(), sessions = new LinkedHashMap<>(),
            videos = new LinkedHashMap<>();
    private final Map<String, String> captchas = new LinkedHashMap<>();
    /** Saved form sections and checked PANs, by investor id. */
    final Map<String, JSONObject> forms = new LinkedHashMap<>();
    private final Map<String, String> status = new LinkedHashMap<>();

    Kyc(Ledger ledger, Platform platform) {
        l = ledger;
        this.platform = platform;
    }

    boolean authorized(String token) {
        return sessions.containsKey(token);
    }

    private static String rand(int digits) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < digits; i++) s.append(ThreadLocalRandom.current().nextInt(10));
        return s.toString();
    }

    private static Res error(int code, String message) throws Exception {
        return json(code, obj("error", obj("message", message, "details", new JSONArray().put(obj("message", message)))));
    }

    private Inv investor(String id) {
        try {
            return l.investors.get(Integer.parseInt(id.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    Res route(Req r, String op) throws Exception {
        if (op.startsWith("captcha-image/")) {
            String text = captchas.get(op.substring(14));
            try {
                return text == null ? null : StandInServer.image(text);
            } catch (Exception e) {
                return null;
            }
        }
        if (op.equals("status")) return status(r);
        if (op.equals("organs/captchax/captchas")) {
            if ("POST".equals(r.method)) {
                String id = rand(12), text = Long.toString(ThreadLocalRandom.current().nextLong(0x1000000L, 0xFFFFFFFL), 36).substring(0, 5);
                captchas.put(id, text);
                System.out.println("[stand-in] captcha " + id + " reads " + text);
                System.setProperty("stand-in.captcha", text);
                return json(obj("id", id, "fileURL", BASE + "captcha-image/" + id));
            }
            String text = captchas.get(r.get("id"));
            return json(text != null && text.equalsIgnoreCase(r.get("text"))
                    ? new JSONArray().put(obj("id", r.get("id"), "fileURL", BASE + "captcha-image/" + r.get("id"))) : new JSONArray());
        }
        JSONObject q;
        try {
            q = new JSONObject(r.text());
        } catch (Exception e) {
            return error(400, "JSON body expected");
        }
        if (!l.advisor.getString("ARN_no").equals(q.optString("arn"))) return error(400, "Unknown ARN " + q.optString("arn"));
        switch (op) {
            case "channels/login": {
                Inv me = StandInServer.backEnd.user(q.optString("userName"), q.optString("password"));
                if (me == null || !String.valueOf(me.id).equals(q.optString("investorId"))) return error(401, "Invalid user credentials");
                String id = rand(16), userId = "ch" + rand(8);
                channels.put(id, obj("userId", userId, "investorId", me.id, "platform", q.optString("platform"), "appVersion", q.optString("appVersion")));
                return json(obj("id", id, "userId", userId, "ttl", 1209600));
            }
            case "onboardings/login": return onboardingLogin(r.header("Authorization"), q);
            default:
        }
        JSONObject session = sessions.get(r.header("Authorization"));
        if (session == null || !session.getString("merchantId").equals(q.optString("merchantId"))
                || !session.getString("investorId").equals(q.optString("investorId"))) return error(401, "Invalid authorization or merchant id");
        if (op.equals("onboardings/execute")) return execute(session, q);
        if (op.equals("onboardings/updateForm")) return updateForm(q);
        return null;
    }

    private Res onboardingLogin(String auth, JSONObject q) throws Exception {
        JSONObject channel = channels.get(auth);
        if (channel == null || !channel.getString("userId").equals(q.optString("channelId"))) return error(401, "Invalid channel");
        JSONObject captcha = q.optJSONObject("signzyCaptchaResponse");
        String text = captcha == null ? null : captchas.get(captcha.optString("id"));
        if (text == null || !text.equalsIgnoreCase(captcha.optString("text"))) return error(400, "Wrong captcha");
        Inv me = StandInServer.backEnd.user(q.optString("userName"), q.optString("password"));
        if (me == null || q.optString("name").isEmpty() || !q.optString("email").contains("@") || !q.optString("phone").matches("\\d{10}")
                || !String.valueOf(me.id).equals(q.optString("investorId")))
            return error(502, "Profile details are not correct");
        captchas.remove(captcha.optString("id"));
        String token = rand(24), merchantId = "m" + rand(10);
        sessions.put(token, obj("merchantId", merchantId, "investorId", String.valueOf(me.id), "name", q.optString("name"),
                "email", q.optString("email"), "phone", q.optString("phone")));
        return json(obj("id", token, "userId", merchantId, "ttl", 1209600));
    }

    private JSONObject form(String investorId) {
        return forms.computeIfAbsent(investorId, k -> new JSONObject());
    }

    private boolean uploaded(String url) {
        return url != null && url.startsWith("https://persist.signzy.tech/api/files/") && platform.files.containsKey(url.substring(38));
    }

    private static String docDate(String dmy) {
        try {
            return LocalDate.parse(dmy, Ledger.DMY).format(DOC_DATE);
        } catch (Exception e) {
            return dmy;
        }
    }

    /**
     * Document recognition and video KYC. The stand-in reads no image: it answers with the identity and address
     * already saved through updateForm, or else with the investor's records.
     */
    private Res execute(JSONObject session, JSONObject q) throws Exception {
        JSONObject in = q.optJSONObject("inputData");
        if (in == null) return error(400, "inputData is required");
        String investorId = session.getString("investorId");
        Inv inv = investor(investorId);
        JSONObject data = in.optJSONObject("data") == null ? new JSONObject() : in.optJSONObject("data"), p = inv.p;
        String service = in.optString("service"), type = in.optString("type"), task = in.optString("task");
        form(investorId).append("executed", obj("service", service, "type", type, "task", task, "data", data));
        if ("verificationEngine".equals(service)) {
            JSONObject f = form(investorId);
            for (String k : new String[]{"identityProof", "addressProof", "kycdata", "fatca", "signature", "userPhoto", "video"})
                if (!f.has(k)) return error(400, "KYC is incomplete: " + k + " is missing");
            String pan = f.getJSONObject("identityProof").optString("number").toUpperCase(Locale.ENGLISH);
            status.put(pan, "SUBMITTED");
            System.out.println("[stand-in] KYC submitted for investor " + investorId + ", PAN " + pan);
            return json(obj("object", "verification-" + rand(10)));
        }
        if ("video".equals(service) && "start".equals(task)) {
            String txn = rand(14), number = rand(4);
            videos.put(txn, obj("randNumber", number, "investorId", investorId));
            return json(obj("object", new JSONArray().put(obj("transactionId", txn, "randNumber", number))));
        }
        if ("video".equals(service)) {
            JSONObject video = videos.get(data.optString("transactionId"));
            if (video == null || !uploaded(data.optString("video")) || !uploaded(data.optString("matchImage")))
                return error(400, "Unknown transaction, video or image");
            form(investorId).put("video", data);
            return json(obj("object", obj("result", obj("verified", true, "transactionId", data.optString("transactionId")))));
        }
        JSONArray images = data.optJSONArray("images");
        if (images == null || images.length() == 0) return error(400, "images are required");
        for (int i = 0; i < images.length(); i++) if (!uploaded(images.optString(i))) return error(400, "Image not found: " + images.optString(i));
        JSONObject f = form(investorId), id = f.optJSONObject("identityProof"), at = f.optJSONObject("addressProof");
        id = id == null ? obj("name", p.optString("name"), "dob", docDate(p.optString("dob")), "number", f.optString("pan", p.optString("pan")),
                "fatherName", p.optString("father")) : id;
        at = at == null ? obj("address", p.optString("add1") + ", " + p.optString("add2") + ", " + p.optString("city") + ", " + p.optString("state")
                + " - " + p.optString("pincode"), "city", p.optString("city"), "district", p.optString("city"),
                "state", p.optString("state"), "pincode", p.optString("pincode")) : at;
        String dob = id.optString("dob");
        JSONObject result = obj("name", id.optString("name"), "dob", dob);
        if ("individualPan".equals(type))
            return json(obj("object", obj("result", result.put("fatherName", id.optString("fatherName")).put("number", id.optString("number")))));
        result.put("address", at.optString("address"))
                .put("pincode", at.optString("pincode")).put("splitAddress", obj("city", new JSONArray().put(at.optString("city")),
                        "district", new JSONArray().put(at.optString("district")), "state", new JSONArray().put(new JSONArray().put(at.optString("state"))),
                        "pincode", at.optString("pincode")));
        // Unlike a recognition service, which would read the number and dates off the uploaded
        // licence or passport, this stub derives them from the investor id alone, so the same
        // investor always gets the same values. For example, id 5 gives an issue date 5 days after
        // the base date, licence number "MH02 20160000185" (5 × 37 = 185) and passport "P0000265"
        // (5 × 53 = 265).
        LocalDate issued = LocalDate.of(2016, 6, 1).plusDays(inv.id % 300);
        switch (type) {
            case "aadhaar": return json(obj("object", obj("result", result.put("gender", p.optString("gender", "M")).put("uid", p.optString("aadhaar")))));
            case "drivingLicence": return json(obj("object", obj("result", result.put("number", "MH02 2016" + String.format("%07d", inv.id * 37))
                    .put("issueDate", issued.format(DOC_DATE)).put("expiryDate", issued.plusYears(20).format(DOC_DATE)))));
            case "passport": return json(obj("object", obj("result", result.put("passportNumber", "P" + String.format("%07d", inv.id * 53))
                    .put("birthDate", dob).put("issueDate", issued.format(DOC_DATE)).put("expiryDate", issued.plusYears(10).format(DOC_DATE)))));
            default: return error(400, "Unknown document type " + type);
        }
    }

    private Res updateForm(JSONObject q) throws Exception {
        String type = q.optString("type");
        JSONObject data = q.optJSONObject("data");
        if (!"formData".equals(q.optString("save")) || data == null) return error(400, "save must be formData, with data");
        String[] required;
        switch (type) {
            case "identityProof": required = new String[]{"name", "number", "dob"}; break;
            case "addressProof":
            case "corrAddressProof": required = new String[]{"name", "address", "pincode", "city", "state"}; break;
            case "kycdata": required = new String[]{"kycData"}; break;
            case "fatca": required = new String[]{"kycData"}; break;
            case "signature": required = new String[]{"signatureImageUrl"}; break;
            case "userPhoto": required = new String[]{"photoUrl"}; break;
            default: return error(400, "Unknown form type " + type);
        }
        for (String k : required)
            if (data.opt(k) == null || data.optString(k).trim().isEmpty()) return error(400, k + " is required");
        if ("identityProof".equals(type) && !data.optString("number").toUpperCase(Locale.ENGLISH).matches("[A-Z]{5}[0-9]{4}[A-Z]"))
            return error(400, "Invalid PAN " + data.optString("number"));
        if ("signature".equals(type) && !uploaded(data.optString("signatureImageUrl")) || "userPhoto".equals(type) && !uploaded(data.optString("photoUrl")))
            return error(400, "The image was not uploaded");
        form(q.optString("investorId")).put(type, data);
        return json(obj("object", type + " saved"));
    }

    private Res status(Req r) throws Exception {
        String pan = r.get("pan").toUpperCase(Locale.ENGLISH);
        if (!l.advisor.getString("ARN_no").equals(r.get("arn")))
            return json(obj("success", false, "message", "Unknown ARN", "data", obj("kycStatus", "UNKNOWN")));
        if (!pan.matches("[A-Z]{5}[0-9]{4}[A-Z]"))
            return json(obj("success", false, "message", "Invalid PAN " + pan, "data", obj("kycStatus", "UNKNOWN")));
        if (r.has("investorId")) form(r.get("investorId")).put("pan", pan);
        String kyc = status.get(pan);
        if (kyc == null) {
            kyc = "UNKNOWN";
            for (Inv inv : l.investors.values())
                if (inv.p.optString("pan").equalsIgnoreCase(pan) && !inv.p.optString("kycstat", "UNKNOWN").matches("-|UNKNOWN")) kyc = inv.p.optString("kycstat");
        }
        return json(obj("success", true, "message", "KYC status of " + pan, "data", obj("kycStatus", kyc, "pan", pan)));
    }
}
