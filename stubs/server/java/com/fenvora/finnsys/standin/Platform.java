package com.fenvora.finnsys.standin;

import com.fenvora.finnsys.standin.Ledger.Holding;
import com.fenvora.finnsys.standin.Ledger.Inv;
import com.fenvora.finnsys.standin.Ledger.Txn;
import com.fenvora.finnsys.standin.StandInServer.Req;
import com.fenvora.finnsys.standin.StandInServer.Res;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.fenvora.finnsys.standin.BackEnd.number;
import static com.fenvora.finnsys.standin.Ledger.money;
import static com.fenvora.finnsys.standin.Ledger.nav;
import static com.fenvora.finnsys.standin.StandInServer.html;
import static com.fenvora.finnsys.standin.StandInServer.json;
import static com.fenvora.finnsys.standin.StandInServer.obj;
import static com.fenvora.finnsys.standin.StandInServer.xml;

/** The platform API on port 81 (NSE, accounts, My Purse), the payment pages, BSE StarMF, and document uploads. */
final class Platform {
    private final Ledger l;
    /** Exchange accounts by NSE IIN or BSE client code. */
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final List<JSONObject> mandates = new ArrayList<>(), orders = new ArrayList<>();
    private final Map<String, JSONObject> payments = new LinkedHashMap<>();
    private final Map<String, String> bseSessions = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Kyc kyc;

    Platform(Ledger ledger) throws Exception {
        l = ledger;
        kyc = new Kyc(ledger, this);
        for (Inv inv : l.investors.values()) {
            for (JSONObject a : inv.iins) accounts.put(a.getString("IIN"), seed(inv, true));
            for (JSONObject a : inv.codes) accounts.put(a.getString("CODE"), seed(inv, false));
        }
        mandates.addAll(Ledger.list(l.data.optJSONArray("mandates")));
    }

    private JSONObject seed(Inv inv, boolean nse) throws Exception {
        JSONObject b = inv.p.getJSONObject("bank");
        return obj("nse", nse, "inv", inv.id, "pan", inv.p.optString("pan"), "name", inv.name(), "documents", true,
                "banks", new JSONArray().put(obj("BANK_CODE", b.getString("code"), "BANK_NAME", b.getString("name"),
                        "AC_NO", b.getString("acno"), "AC_TYPE", b.getString("type"), "IFSC_CODE", b.getString("ifsc"),
                        "BRANCH_CITY", b.getString("branch"), "DEFAULT_BANK", "Y")));
    }

    JSONObject account(String code) {
        return accounts.get(code);
    }

    synchronized Res route(Req r) throws Exception {
        String p = r.path;
        if (p.equals("/nse/v1/callApi")) return nse(r);
        if (p.equals("/nse/v1/account") || p.equals("/bse/v1/account")) return createAccount(r, p.startsWith("/nse"));
        if (p.equals("/pay")) return payPage(r);
        if (p.equals("/pay/done")) return payDone(r);
        if (p.equals("/mypurse/getAvailableBalance")) return purseBalance(r);
        if (p.equals("/mypurse/redeem")) return purseRedeem(r);
        if (p.endsWith(".svc/Secure")) return bse(r);
        if (p.equals("/api/files/upload")) return upload(r);
        if (p.startsWith("/api/files/")) {
            byte[] data = files.get(p.substring(11));
            return data == null ? null : new Res(200, "application/octet-stream", data);
        }
        if (p.startsWith("/kyc/v1/")) return kyc.route(r, p.substring(8));
        return null;
    }

    // ---- XML

    static String el(String name, Object value) {
        return "<" + name + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    static Element parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
    }

    /** An element name without prefix and case, so "bses:UserID" and "UserId" match. */
    static String key(String name) {
        return name.substring(name.indexOf(':') + 1).toLowerCase(Locale.ENGLISH);
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) if (nodes.item(i) instanceof Element) out.add((Element) nodes.item(i));
        return out;
    }

    /** Every leaf element under e, by key; the first occurrence wins. */
    static Map<String, String> leaves(Element e, Map<String, String> out) {
        for (Element c : children(e)) {
            if (children(c).isEmpty()) out.putIfAbsent(key(c.getTagName()), c.getTextContent().trim());
            else leaves(c, out);
        }
        return out;
    }

    /** The leaf maps of the root's {@code <transaction>} children. */
    static List<Map<String, String>> rows(Element root) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Element c : children(root)) if (c.getTagName().equals("transaction")) out.add(leaves(c, new LinkedHashMap<>()));
        return out;
    }

    static String f(Map<String, String> m, String... names) {
        for (String n : names) {
            String v = m.get(key(n));
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    // ---- NSE

    private static String dataSet(String body) {
        return "<DataSet>" + body + "</DataSet>";
    }

    private static Res nseError(String... messages) {
        StringBuilder out = new StringBuilder(el("service_return_code", 1));
        for (String m : messages) out.append("<service_response>").append(el("return_msg", m)).append("</service_response>");
        return xml(dataSet(out.toString()));
    }

    /** The investor these platform credentials belong to, when the advisor's base URL is right too. */
    private Inv platformUser(String usr, String pwd, String baseUrl) throws Exception {
        String site = l.advisor.getString("url").replaceAll("^https?://", "");
        for (int i = 0; i < 2 && baseUrl.contains("%"); i++) baseUrl = URLDecoder.decode(baseUrl, "UTF-8");
        if (!baseUrl.replaceAll("^https?://", "").replaceAll("/+$", "").equals(site)) return null;
        return StandInServer.backEnd.user(usr, pwd);
    }

    private Res nse(Req r) throws Exception {
        String api = r.get("apiName");
        Inv me = platformUser(r.get("userName"), r.get("password"), r.get("baseUrl"));
        if (me == null) return nseError("Invalid user credentials or base URL");
        Res master = StandInServer.backEnd.master(api);
        if (master != null) return master;
        if (!"POST".equals(r.method)) return nseError("Unknown apiName " + api);
        Element root = parse(r.body);
        Map<String, String> q = leaves(root, new LinkedHashMap<>());
        if (!f(q, "applicationId").equals(l.advisor.getString("NSE_APPL_ID"))
                || !f(q, "password").equals(l.advisor.getString("NSE_PWD"))
                || !f(q, "brokerCode").equals(l.advisor.getString("NSE_BROK_CODE")))
            return nseError("Invalid application id, password or broker code");
        if ("CREATE_CUSTOMER".equals(api)) return createCustomer(me, q);
        String iin = f(q, "iin");
        JSONObject account = accounts.get(iin);
        if (account == null || !account.optBoolean("nse")) return nseError("IIN " + iin + " not found");
        switch (api) {
            case "ADDL_BANK_MANDATE": {
                StringBuilder out = new StringBuilder(el("service_return_code", 0));
                JSONArray banks = account.getJSONArray("banks");
                for (int i = 0; i < banks.length(); i++) {
                    out.append("<service_response>");
                    for (String k : new String[]{"BANK_CODE", "BANK_NAME", "AC_NO", "AC_TYPE", "IFSC_CODE", "BRANCH_CITY", "DEFAULT_BANK"})
                        out.append(el(k, banks.getJSONObject(i).optString(k, "-")));
                    out.append("</service_response>");
                }
                return xml(dataSet(out.toString()));
            }
            case "ACH_MANDATE_REGISTRATIONS": return achMandate(account, iin, q);
            case "PURCHASE_TRXN": return nsePurchase(me, account, iin, q, rows(root));
            case "REDEEM_TRXN":
            case "SWITCH_TRXN": return nseSell(account, iin, q, rows(root), api.startsWith("SWITCH"));
            default: return nseError("Unknown apiName " + api);
        }
    }

    /** A bank's name by its NSE code, or else by the first four letters of an IFSC; "" when unknown. */
    private String bankName(String code) throws Exception {
        JSONArray rows = l.masters.getJSONArray("bank");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONArray(i).getString(0).equals(code) || code.length() > 4 && code.startsWith(rows.getJSONArray(i).getString(2)))
                return rows.getJSONArray(i).getString(1);
        return "";
    }

    private static boolean pan(String v) {
        return v.matches("[A-Z]{5}[0-9]{4}[A-Z]");
    }

    private Res createCustomer(Inv me, Map<String, String> q) throws Exception {
        List<String> err = new ArrayList<>();
        String name = f(q, "investorName"), pan = f(q, "pan").toUpperCase(Locale.ENGLISH);
        String acNo = f(q, "accNo"), ifsc = f(q, "ifscCode"), bank = f(q, "bankName");
        if (name.isEmpty()) err.add("Investor name is required");
        if (!pan(pan)) err.add("Invalid PAN " + pan);
        try {
            LocalDate.parse(f(q, "dob"), Ledger.DMY);
        } catch (Exception e) {
            err.add("Date of birth must be dd-MMM-yyyy");
        }
        if (!f(q, "mobileNo").matches("\\d{10}")) err.add("Mobile number must have 10 digits");
        if (!f(q, "email").contains("@")) err.add("Invalid e-mail address");
        if (acNo.isEmpty()) err.add("Bank account number is required");
        if (!ifsc.toUpperCase(Locale.ENGLISH).matches("[A-Z]{4}0[A-Z0-9]{6}")) err.add("Invalid IFSC code " + ifsc);
        if (bankName(bank).isEmpty()) err.add("Unknown bank code " + bank);
        for (Map.Entry<String, JSONObject> a : accounts.entrySet())
            if (a.getValue().optBoolean("nse") && a.getValue().optString("pan").equals(pan) && f(q, "holdingNature").equals(a.getValue().optString("holding", "SI")))
                err.add("PAN " + pan + " already has IIN " + a.getKey());
        if (!err.isEmpty()) return nseError(err.toArray(new String[0]));
        String iin;
        do iin = "50" + ThreadLocalRandom.current().nextInt(10000000, 99999999);
        while (accounts.containsKey(iin));
        Inv owner = me;
        for (Inv inv : l.investors.values()) if (inv.p.optString("pan").equalsIgnoreCase(pan)) owner = inv;
        JSONObject b = obj("BANK_CODE", bank, "BANK_NAME", bankName(bank), "AC_NO", acNo, "AC_TYPE", f(q, "accountType"),
                "IFSC_CODE", ifsc.toUpperCase(Locale.ENGLISH), "BRANCH_CITY", f(q, "branchName"), "DEFAULT_BANK", "Y");
        accounts.put(iin, obj("nse", true, "inv", owner.id, "pan", pan, "name", name, "documents", false, "banks", new JSONArray().put(b),
                "holding", f(q, "holdingNature"), "tax", f(q, "taxStatus"), "nominee", f(q, "nominee1Name")));
        System.out.println("[stand-in] NSE customer created: IIN " + iin + " for " + name);
        return xml(dataSet(el("service_return_code", 0) + "<service_response>" + el("return_msg", "Customer created successfully. IIN : " + iin)
                + el("IIN", iin) + "</service_response>"));
    }

    private Res achMandate(JSONObject account, String iin, Map<String, String> q) throws Exception {
        double amount = number(f(q, "amount"));
        String acNo = f(q, "accountNumber");
        List<String> err = new ArrayList<>();
        if (amount <= 0) err.add("Mandate amount is required");
        if (acNo.isEmpty()) err.add("Account number is required");
        if (!f(q, "ifscCode").toUpperCase(Locale.ENGLISH).matches("[A-Z]{4}0[A-Z0-9]{6}")) err.add("Invalid IFSC code");
        if (f(q, "holderName").isEmpty()) err.add("Account holder name is required");
        if (!err.isEmpty()) return nseError(err.toArray(new String[0]));
        String umrn = "NACH" + System.identityHashCode(q) % 100000 + ThreadLocalRandom.current().nextInt(100000, 999999);
        String bankCode = f(q, "bankCode");
        JSONObject md = obj("code", iin, "exchange", "NSE", "UMRN_NO", umrn, "ACH_AMOUNT", amount, "BANK_NAME", bankName(bankCode),
                "ACC_NO", acNo, "IFSC_CODE", f(q, "ifscCode"), "FROM_DATE", f(q, "fromDate"),
                "TO_DATE", f(q, "toDate"), "STATUS", "REGISTERED");
        // The mandate is stored as REGISTERED at once, while a real NACH mandate stays pending
        // until the investor's bank accepts it.
        mandates.add(md);
        JSONArray banks = account.getJSONArray("banks");
        boolean known = false;
        for (int i = 0; i < banks.length(); i++) known |= banks.getJSONObject(i).getString("AC_NO").equals(acNo);
        if (!known) banks.put(obj("BANK_CODE", bankCode, "BANK_NAME", bankName(bankCode), "AC_NO", acNo, "AC_TYPE", f(q, "accountType"),
                "IFSC_CODE", f(q, "ifscCode"), "BRANCH_CITY", f(q, "branchName"), "DEFAULT_BANK", "N"));
        return xml(dataSet(el("service_return_code", 0) + "<service_response>" + el("Status_Desc", "Mandate registered. UMRN " + umrn)
                + el("UMRN_NO", umrn) + el("ACH_AMOUNT", money(amount)) + "</service_response>"));
    }

    private Res nsePurchase(Inv me, JSONObject account, String iin, Map<String, String> q, List<Map<String, String>> txns) throws Exception {
        String sub = f(q, "subTransactionType");
        List<String> err = new ArrayList<>();
        if (txns.isEmpty()) err.add("No transactions in the request");
        if (!String.valueOf(txns.size()).equals(f(q, "transactionCount")) && !f(q, "transactionCount").isEmpty())
            err.add("Transaction count does not match");
        double total = 0;
        List<JSONObject> placed = new ArrayList<>();
        for (Map<String, String> t : txns) {
            JSONObject s = l.schemeByCode(f(t, "productCode"));
            double amount = number(f(t, "amount"));
            total += amount;
            if (s == null) {
                err.add("Unknown product code " + f(t, "productCode"));
                continue;
            }
            if (amount < s.optDouble("S".equals(sub) ? "minSip" : "minPur")) err.add(s.getString("name") + ": minimum amount is Rs " + money(s.optDouble("S".equals(sub) ? "minSip" : "minPur")));
            String folio = f(t, "folio");
            if (!folio.isEmpty() && l.find(Arrays.asList(l.investors.get(account.getInt("inv"))), folio, null) == null) err.add("Folio " + folio + " not found");
            placed.add(order("NSE", iin, "S".equals(sub) ? "SIP" : "P", s, folio, amount, 0, f(t, "reinvestFlag"))
                    .put("sip", "S".equals(sub) ? obj("amt", amount, "day", (int) number(f(t, "sipPeriodDay")),
                            "start", f(t, "sipFromDate"), "end", f(t, "sipEndDate"), "freq", f(t, "sipFrequency")) : JSONObject.NULL));
        }
        if (Math.abs(total - number(f(q, "instrumentAmount"))) > 0.01) err.add("Instrument amount " + f(q, "instrumentAmount") + " does not match the total " + money(total));
        String returnUrl = f(q, "clientUrl");
        if (!returnUrl.startsWith("http")) err.add("Client callback URL is required");
        if (!err.isEmpty()) return nseError(err.toArray(new String[0]));
        String pay = payment(placed, returnUrl, total);
        orders.addAll(placed);
        return xml(dataSet(el("service_return_code", 0) + "<service_response>" + el("return_msg", "Transaction accepted. Pay Rs " + money(total))
                + el("Paymentlink", "<a href='https://api.fundplatform.example:81/pay?id=" + pay + "'>Pay now</a>") + "</service_response>"));
    }

    private Res nseSell(JSONObject account, String iin, Map<String, String> q, List<Map<String, String>> txns, boolean switching) throws Exception {
        Inv inv = l.investors.get(account.getInt("inv"));
        List<String> err = new ArrayList<>();
        List<Object[]> work = new ArrayList<>();
        if (txns.isEmpty()) err.add("No transactions in the request");
        for (Map<String, String> t : txns) {
            JSONObject s = l.schemeByCode(switching ? f(t, "sourceProductCode") : f(t, "productCode"));
            JSONObject target = switching ? l.schemeByCode(f(t, "targetProductCode")) : null;
            Holding h = s == null ? null : l.find(Arrays.asList(inv), f(t, "folio"), s.getInt("sid"));
            if (h == null || h.units() <= 0 || switching && target == null) {
                err.add("No units of " + (s == null ? "this scheme" : s.getString("name")) + " in folio " + f(t, "folio") + (switching && target == null ? " or unknown target scheme" : ""));
                continue;
            }
            boolean all = "Y".equalsIgnoreCase(f(t, "allUnits"));
            String type = f(t, "amountUnitType");
            double value = number(f(t, "amountUnit")), units = all ? h.units() : "Unit".equalsIgnoreCase(type) ? value : value / nav(h.s);
            if (!all && (units <= 0 || units > h.units() + 0.0001)) {
                err.add(h.s.getString("name") + ": only " + h.units() + " units are available");
                continue;
            }
            work.add(new Object[]{h, target, Math.min(units, h.units()), all || "Unit".equalsIgnoreCase(type) ? -1 : value});
        }
        if (!err.isEmpty()) return nseError(err.toArray(new String[0]));
        for (Object[] w : work) execute((Holding) w[0], (JSONObject) w[1], (Double) w[2], (Double) w[3], iin, "NSE");
        return xml(dataSet(el("service_return_code", 0) + "<service_response>" + el("return_msg", (switching ? "Switch" : "Redemption")
                + " accepted for " + work.size() + " scheme(s)") + "</service_response>"));
    }

    /** Sells units of a holding (a redemption, or a switch when there is a target scheme) and records the order. */
    private void execute(Holding h, JSONObject target, double units, double amount, String code, String exchange) throws Exception {
        // Redemptions and switches are carried out at once at today's NAV, while a real mutual
        // fund applies the NAV for the order's cut-off time and pays redemption money out days
        // later.
        LocalDate today = Ledger.today();
        Txn out = Ledger.sell(h, today, target == null ? "R" : "SO", units, amount);
        if (target != null) Ledger.buy(l.holding(h.inv, h.folio, target.getInt("sid")), today, "SI", out.amount);
        orders.add(order(exchange, code, target == null ? "R" : "W", h.s, h.folio, out.amount, out.units, "").put("status", "DONE")
                .put("target", target == null ? JSONObject.NULL : target.getInt("sid")));
    }

    JSONObject order(String exchange, String code, String type, JSONObject s, String folio, double amount, double units, String reinvest) throws Exception {
        return obj("id", String.valueOf(l.nextId()), "exchange", exchange, "code", code, "type", type, "sid", s.getInt("sid"),
                "folio", folio, "amount", amount, "units", units, "reinvest", reinvest, "status", "PENDING_PAYMENT", "date", Ledger.date(Ledger.today()));
    }

    // ---- payment gateway

    String payment(List<JSONObject> placed, String returnUrl, double total) throws Exception {
        String id = String.valueOf(l.nextId());
        JSONArray ids = new JSONArray();
        for (JSONObject o : placed) ids.put(o.getString("id"));
        payments.put(id, obj("orders", ids, "return", returnUrl, "amount", total, "status", "PENDING"));
        return id;
    }

    /**
     * The page offers a Pay link and a Cancel link that settle the orders directly, with no bank
     * login and no funds moved, whereas a real net banking payment takes the investor through the
     * bank's own pages.
     */
    private Res payPage(Req r) throws Exception {
        JSONObject p = payments.get(r.get("id"));
        if (p == null) return html("<h3>Payment request not found</h3>");
        String base = "/pay/done?id=" + r.get("id") + "&status=";
        return html("<h3>Net banking payment</h3><p>Amount: Rs " + money(p.getDouble("amount")) + "</p>"
                + "<p><a id=\"pay\" href=\"" + base + "SUCCESS\">Pay</a> &nbsp; <a id=\"cancel\" href=\"" + base + "FAILURE\">Cancel</a></p>");
    }

    private Res payDone(Req r) throws Exception {
        JSONObject p = payments.get(r.get("id"));
        if (p == null) return html("<h3>Payment request not found</h3>");
        boolean ok = "SUCCESS".equals(r.get("status"));
        if ("PENDING".equals(p.getString("status"))) {
            p.put("status", ok ? "SUCCESS" : "FAILURE");
            JSONArray ids = p.getJSONArray("orders");
            for (JSONObject o : orders)
                for (int i = 0; i < ids.length(); i++) if (o.getString("id").equals(ids.getString(i))) settle(o, ok);
        }
        String back = p.getString("return");
        return StandInServer.redirect(back + (back.contains("?") ? "&" : "?") + "PaymentStatus=" + p.getString("status") + "&id=" + r.get("id"));
    }

    /** A paid purchase becomes units in the investor's folio (a new folio when none was given); an SIP is registered too. */
    void settle(JSONObject o, boolean paid) throws Exception {
        if (!"PENDING_PAYMENT".equals(o.getString("status"))) return;
        o.put("status", paid ? "DONE" : "PAYMENT_FAILED");
        if (!paid) return;
        JSONObject account = accounts.get(o.getString("code")), s = l.scheme(o.get("sid"));
        Inv inv = l.investors.get(account.getInt("inv"));
        String folio = o.getString("folio");
        Holding existing = folio.isEmpty() ? null : l.find(Arrays.asList(inv), folio, null);
        folio = existing != null ? existing.folio : l.newFolio(s);
        o.put("folio", folio);
        Holding h = l.holding(inv, folio, s.getInt("sid"));
        Ledger.buy(h, Ledger.today(), "SIP".equals(o.getString("type")) ? "S" : "P", o.getDouble("amount"));
        JSONObject sip = o.optJSONObject("sip");
        if (sip != null) {
            JSONObject bank = account.getJSONArray("banks").getJSONObject(0);
            l.sips.add(obj("inv", inv.id, "folio", folio, "sid", s.getInt("sid"), "amt", sip.getDouble("amt"),
                    "day", sip.optInt("day", Ledger.today().getDayOfMonth()), "start", sip.optString("start", Ledger.date(Ledger.today())),
                    "end", sip.optString("end", "31-Dec-2099"), "freq", sip.optString("freq", "OM"),
                    "bank_ac_no", bank.optString("AC_NO"), "bank_name", bank.optString("BANK_NAME")));
        }
        System.out.println("[stand-in] order " + o.getString("id") + " settled: " + s.getString("name") + " Rs " + money(o.getDouble("amount")) + " folio " + folio);
    }

    // ---- transaction accounts (documents) and My Purse

    private Res createAccount(Req r, boolean nse) throws Exception {
        JSONObject q = new JSONObject(r.text());
        Inv me = platformUser(q.optString("userName"), q.optString("password"), q.optString("baseUrl"));
        if (me == null) return json(401, obj("success", false, "message", "Invalid user credentials"));
        JSONObject account = accounts.get(q.optString("clientCode"));
        List<String> missing = new ArrayList<>();
        for (String k : new String[]{"clientCode", "applicantPan", "applicantName", "bankAccNo", "bankIfscCode", "applicantSignature"})
            if (q.optString(k).isEmpty()) missing.add(k);
        if (!missing.isEmpty()) return json(obj("success", false, "message", "Missing " + String.join(", ", missing)));
        if (account == null) {
            if (nse) return json(obj("success", false, "message", "IIN " + q.optString("clientCode") + " not found"));
            account = obj("nse", false, "inv", me.id, "pan", q.optString("applicantPan"), "name", q.optString("applicantName"), "banks", new JSONArray());
            accounts.put(q.optString("clientCode"), account);
        }
        account.put("documents", true).put("application", q.put("password", "***"));
        for (Inv inv : l.investors.values())
            for (JSONObject a : nse ? inv.iins : inv.codes)
                if (a.getString(nse ? "IIN" : "CODE").equals(q.optString("clientCode"))) a.put("active", "Y");
        return json(obj("success", true, "message", "Account " + q.optString("clientCode") + " created"));
    }

    /** The My Purse (scheme 15587) holding in a folio the user may see; empty when the folio holds none yet. */
    private Holding purse(Inv me, String folio) {
        Holding any = l.find(StandInServer.backEnd.scope(me), folio, null);
        return any == null ? null : l.holding(any.inv, any.folio, 15587);
    }

    private Res purseBalance(Req r) throws Exception {
        Inv me = platformUser(r.get("user"), r.get("pass"), r.get("baseUrl"));
        if (me == null) return json(obj("success", false, "message", "Invalid user credentials"));
        Holding h = purse(me, r.get("folio"));
        if (h == null) return json(obj("success", false, "message", "Folio " + r.get("folio") + " not found"));
        double units = h.units();
        return json(obj("success", true, "balanceUnits", String.valueOf(units), "balanceAmount", Ledger.round(units * nav(h.s), 2),
                "nav", nav(h.s), "message", "OK"));
    }

    private Res purseRedeem(Req r) throws Exception {
        Inv me = platformUser(r.get("user"), r.get("pass"), r.get("baseUrl"));
        if (me == null) return json(obj("success", false, "message", "Invalid user credentials"));
        Holding h = purse(me, r.get("folio"));
        if (h == null) return json(obj("success", false, "message", "Folio " + r.get("folio") + " not found"));
        double amount = number(r.get("amount")), nav = nav(h.s);
        if (amount <= 0) return json(obj("success", false, "message", "Enter the amount to withdraw"));
        if (amount > h.units() * nav + 0.005) return json(obj("success", false, "message", "You can withdraw up to Rs " + money(h.units() * nav)));
        // Only a redemption transaction is recorded here, and no money is sent to any bank
        // account, although the reply below says it will be credited.
        Txn t = Ledger.sell(h, Ledger.today(), "R", amount / nav, amount);
        orders.add(order("PURSE", h.folio, "R", h.s, h.folio, t.amount, t.units, "").put("status", "DONE"));
        return json(obj("success", true, "message", "Withdrawal of Rs " + money(t.amount) + " accepted. It will be credited to your bank account."));
    }

    // ---- document upload

    private Res upload(Req r) throws Exception {
        if (!kyc.authorized(r.header("Authorization"))) return json(401, obj("error", obj("message", "Unauthorized")));
        String type = r.type;
        int b = type.indexOf("boundary=");
        if (b < 0) return json(400, obj("error", obj("message", "multipart body expected")));
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0];
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        String fileType = "application/octet-stream", name = "file";
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.contains("name=\"file\"")) continue;
            String head = part.substring(0, split);
            String data = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            file = data.getBytes(StandardCharsets.ISO_8859_1);
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase(Locale.ENGLISH).startsWith("content-type:")) fileType = line.substring(13).trim();
                if (line.contains("filename=\"")) name = line.replaceAll(".*filename=\"([^\"]*)\".*", "$1");
            }
        }
        if (file == null || file.length == 0) return json(400, obj("error", obj("message", "file part missing")));
        String id = l.nextId() + "-" + name.replaceAll("[^A-Za-z0-9.]", "");
        files.put(id, file);
        String url = "https://persist.signzy.tech/api/files/" + id;
        System.out.println("[stand-in] uploaded " + file.length + " bytes (" + fileType + ") as " + url);
        return json(obj("file", obj("directURL", url, "id", id, "size", file.length, "mimetype", fileType)));
    }

    // ---- BSE StarMF (SOAP 1.2)

    private Res soap(String op, String result) {
        return new Res(200, "application/soap+xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header><a:Action s:mustUnderstand=\"1\">http://bsestarmf.in/" + op
                + "Response</a:Action></s:Header><s:Body><" + op + "Response xmlns=\"http://bsestarmf.in/\">" + result + "</" + op
                + "Response></s:Body></s:Envelope>");
    }

    private Res bse(Req r) throws Exception {
        Element root = parse(r.body);
        Element body = null;
        for (Element c : children(root)) if (key(c.getTagName()).equals("body")) body = c;
        if (body == null || children(body).isEmpty()) return new Res(400, "text/plain", "SOAP body expected");
        Element call = children(body).get(0);
        String op = call.getTagName().substring(call.getTagName().indexOf(':') + 1);
        Map<String, String> q = leaves(call, new LinkedHashMap<>());
        boolean orderService = r.path.contains("MFOrder");
        JSONObject a = l.advisor;
        switch (op) {
            case "getPassword": {
                boolean ok = f(q, "UserId").equals(a.getString("BSE_USER_ID")) && f(q, "Password").equals(a.getString("BSE_PWD"))
                        && (orderService || f(q, "MemberId").equals(a.getString("BSE_MEMBER_ID")));
                String pass = Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
                if (ok) bseSessions.put(pass, orderService ? "order" : "upload");
                return soap(op, el("getPasswordResult", ok ? "100|" + pass : "101|FAILED: INVALID USERID OR PASSWORD"));
            }
            case "orderEntryParam":
            case "switchOrderEntryParam":
            case "xsipOrderEntryParam": return soap(op, el(op + "Result", bseOrder(op, q)));
            case "MFAPI": return soap(op, el("MFAPIResult", mfapi(q)));
            case "GetAccessToken": {
                boolean ok = f(q, "MemberId").equals(a.getString("BSE_MEMBER_ID")) && f(q, "Password").equals(a.getString("BSE_PWD"))
                        && f(q, "UserId").equals(a.getString("BSE_USER_ID"));
                String token = Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
                if (ok) bseSessions.put(token, "token");
                return soap(op, "<GetAccessTokenResult xmlns:b=\"http://schemas.datacontract.org/2004/07/StarMFWebService\">"
                        + el("b:ResponseString", ok ? token : "INVALID MEMBER ID, USER ID OR PASSWORD") + el("b:Status", ok ? "100" : "101")
                        + "</GetAccessTokenResult>");
            }
            case "MandateDetails": {
                boolean ok = "token".equals(bseSessions.get(f(q, "EncryptedPassword"))) && f(q, "MemberCode").equals(a.getString("BSE_MEMBER_ID"));
                StringBuilder list = new StringBuilder();
                for (JSONObject md : mandates)
                    if (ok && "BSE".equals(md.getString("exchange")) && md.getString("code").equals(f(q, "ClientCode")))
                        list.append("<b:MandateDetails>").append(el("b:Amount", md.get("ACH_AMOUNT"))).append(el("b:BankAccNo", md.getString("ACC_NO")))
                                .append(el("b:BankName", md.getString("BANK_NAME"))).append(el("b:ClientCode", md.getString("code")))
                                .append(el("b:MandateId", md.getString("UMRN_NO"))).append(el("b:MandateType", md.getString("type")))
                                .append(el("b:Status", md.getString("STATUS"))).append("</b:MandateDetails>");
                return soap(op, "<MandateDetailsResult xmlns:b=\"http://schemas.datacontract.org/2004/07/StarMFWebService\">"
                        + (list.length() == 0 ? "<b:MandateDetails/>" : "<b:MandateDetails>" + list + "</b:MandateDetails>")
                        + el("b:Message", ok ? "SUCCESS" : "INVALID ACCESS TOKEN OR MEMBER CODE") + el("b:Status", ok ? "100" : "101") + "</MandateDetailsResult>");
            }
            default: return soap(op, el(op + "Result", "101|UNKNOWN OPERATION " + op));
        }
    }

    /** An order: "TransCode|TransNo|OrderId|UserId|MemberId|ClientCode|Remarks|SuccessFlag" (flag 0 = accepted). */
    private String bseOrder(String op, Map<String, String> q) throws Exception {
        String transNo = f(q, "TransNo", "UniqueRefNo"), client = f(q, "ClientCode"), user = f(q, "UserId");
        String member = f(q, "MemberId", "MemberCode");
        String prefix = "NEW|" + transNo + "|", tail = "|" + user + "|" + member + "|" + client + "|";
        JSONObject account = accounts.get(client);
        String error = null;
        if (!"order".equals(bseSessions.get(f(q, "Password"))) || !user.equals(l.advisor.getString("BSE_USER_ID")) || !member.equals(l.advisor.getString("BSE_MEMBER_ID")))
            error = "FAILED: INVALID USER ID, MEMBER ID OR SESSION PASSWORD";
        else if (account == null || account.optBoolean("nse")) error = "FAILED: CLIENT CODE " + client + " NOT FOUND";
        if (error != null) return prefix + "0" + tail + error + "|1";
        Inv inv = l.investors.get(account.getInt("inv"));
        String folio = f(q, "FolioNo");
        if (op.startsWith("xsip")) {
            JSONObject s = l.schemeByCode(f(q, "SchemeCode"));
            double amount = number(f(q, "InstallmentAmount"));
            String mandate = f(q, "MandateID", "Param2");
            if (s == null) error = "FAILED: INVALID SCHEME CODE";
            else if (amount < s.optDouble("minSip") || s.optDouble("minSip") == 0) error = "FAILED: INSTALLMENT AMOUNT IS LESS THAN MINIMUM " + money(s.optDouble("minSip"));
            else if (!mandateFor(client, mandate)) error = "FAILED: MANDATE " + mandate + " NOT REGISTERED FOR CLIENT";
            if (error != null) return prefix + "0" + tail + error + "|1";
            LocalDate start;
            try {
                start = LocalDate.parse(f(q, "StartDate"), Ledger.SLASH);
            } catch (Exception e) {
                return prefix + "0" + tail + "FAILED: START DATE MUST BE DD/MM/YYYY|1";
            }
            JSONObject o = order("BSE", client, "SIP", s, folio, amount, 0, "").put("sip", obj("amt", amount, "day", start.getDayOfMonth(),
                    "start", Ledger.date(start), "end", Ledger.date(start.plusMonths(Math.max(1, (long) number(f(q, "NoOfInstallment"))))),
                    "freq", f(q, "FrequencyType"), "mandate", mandate));
            orders.add(o);
            return prefix + inv.id + o.getString("id") + tail + "XSIP REGISTERED. REG NO " + o.getString("id") + "|0";
        }
        boolean sw = op.startsWith("switch");
        String code = f(q, sw ? "FromSchemeCd" : "SchemeCd");
        JSONObject s = l.schemeByCode(code), target = sw ? l.schemeByCode(f(q, "ToSchemeCd")) : null;
        boolean buy = !sw && "P".equalsIgnoreCase(f(q, "BuySell"));
        double amount = number(f(q, "OrderVal")), units = number(f(q, "Qty", "SwitchUnits"));
        boolean all = "Y".equalsIgnoreCase(f(q, "AllRedeem", "AllUnitsFlag"));
        if (s == null || sw && target == null) return prefix + "0" + tail + "FAILED: INVALID SCHEME CODE|1";
        if (buy) {
            if (amount < s.optDouble("minPur")) return prefix + "0" + tail + "FAILED: ORDER AMOUNT IS LESS THAN MINIMUM " + money(s.optDouble("minPur")) + "|1";
            if (amount >= 200000 && !code.endsWith("-L1")) return prefix + "0" + tail + "FAILED: ORDER AMT IS MORE THAN MAX VALUE|1";
            JSONObject o = order("BSE", client, "P", s, folio, amount, 0, "");
            orders.add(o);
            return prefix + o.getString("id") + tail + "ORD CONF: Your Request for FRESH PURCHASE " + money(amount) + " in " + s.getString("name") + " is confirmed for CLIENT : " + client + "|0";
        }
        Holding h = l.find(Arrays.asList(inv), folio, s.getInt("sid"));
        if (h == null || h.units() <= 0) return prefix + "0" + tail + "FAILED: NO UNITS IN FOLIO " + folio + "|1";
        double sell = all ? h.units() : units > 0 ? units : amount / nav(h.s);
        if (sell <= 0 || sell > h.units() + 0.0001) return prefix + "0" + tail + "FAILED: INSUFFICIENT UNITS. AVAILABLE " + h.units() + "|1";
        execute(h, target, Math.min(sell, h.units()), all || units > 0 ? -1 : amount, client, "BSE");
        return prefix + orders.get(orders.size() - 1).getString("id") + tail + "ORD CONF: Your Request for " + (sw ? "SWITCH" : "REDEMPTION") + " is confirmed for CLIENT : " + client + "|0";
    }

    private boolean mandateFor(String client, String id) throws Exception {
        for (JSONObject md : mandates) if (md.getString("code").equals(client) && md.getString("UMRN_NO").equals(id)) return true;
        return false;
    }

    /** MFAPI: flag 02 registers a client (UCC), 03 gives a payment link, 06 registers a mandate. */
    private String mfapi(Map<String, String> q) throws Exception {
        if (!"upload".equals(bseSessions.get(f(q, "EncryptedPassword")))) return "101|FAILED: INVALID SESSION PASSWORD";
        String flag = f(q, "Flag");
        String[] p = f(q, "param").split("\\|", -1);
        switch (flag) {
            case "02": {
                if (p.length < 75) return "101|FAILED: PARAM MUST HAVE 75 FIELDS, GOT " + p.length;
                List<String> err = new ArrayList<>();
                if (p[0].isEmpty()) err.add("CLIENT CODE IS MANDATORY");
                if (!pan(p[10].toUpperCase(Locale.ENGLISH))) err.add("INVALID PAN");
                if (p[21].isEmpty() || p[23].isEmpty()) err.add("BANK ACCOUNT AND IFSC ARE MANDATORY");
                if (!p[74].matches("\\d{10}")) err.add("INVALID MOBILE NUMBER");
                if (!p[57].contains("@")) err.add("INVALID EMAIL");
                JSONObject known = accounts.get(p[0]);
                if (known != null && known.optBoolean("registered")) err.add("CLIENT CODE ALREADY EXISTS");
                if (!err.isEmpty()) return "101|FAILED: " + String.join(", ", err);
                Inv owner = StandInServer.backEnd.issued.get(p[0]);
                for (Inv inv : l.investors.values()) if (owner == null && inv.p.optString("pan").equalsIgnoreCase(p[10])) owner = inv;
                if (owner == null) return "101|FAILED: CLIENT CODE " + p[0] + " WAS NOT ISSUED BY THE MEMBER";
                JSONObject account = known != null ? known : obj("nse", false, "documents", false);
                account.put("inv", owner.id).put("pan", p[10].toUpperCase(Locale.ENGLISH)).put("name", p[4]).put("registered", true)
                        .put("holding", p[1]).put("tax", p[2]).put("banks", new JSONArray().put(obj("BANK_CODE", "", "BANK_NAME", bankName(p[23]),
                                "AC_NO", p[21], "AC_TYPE", p[20], "IFSC_CODE", p[23], "BRANCH_CITY", p[49], "DEFAULT_BANK", "Y")));
                accounts.put(p[0], account);
                return "100|RECORD INSERTED SUCCESSFULLY";
            }
            case "03": {
                JSONObject account = p.length >= 3 ? accounts.get(p[1]) : null;
                if (account == null) return "101|FAILED: CLIENT CODE NOT FOUND";
                List<JSONObject> pending = new ArrayList<>();
                double total = 0;
                for (JSONObject o : orders)
                    if (o.getString("code").equals(p[1]) && "PENDING_PAYMENT".equals(o.getString("status"))) {
                        pending.add(o);
                        total += o.getDouble("amount");
                    }
                if (pending.isEmpty()) return "101|FAILED: NO PENDING ORDERS FOR PAYMENT";
                return "100|https://api.fundplatform.example:81/pay?id=" + URLEncoder.encode(payment(pending, p[2], total), "UTF-8");
            }
            case "06": {
                if (p.length < 9) return "101|FAILED: PARAM MUST HAVE 9 FIELDS";
                JSONObject account = accounts.get(p[0]);
                if (account == null) return "101|FAILED: CLIENT CODE NOT FOUND";
                if (number(p[1]) <= 0) return "101|FAILED: INVALID AMOUNT";
                if (!p[5].toUpperCase(Locale.ENGLISH).matches("[A-Z]{4}0[A-Z0-9]{6}")) return "101|FAILED: INVALID IFSC";
                String id = String.valueOf(1000000 + l.nextId());
                // BSE mandates are also marked REGISTERED as soon as they are received, with no
                // approval step by the investor's bank.
                mandates.add(obj("code", p[0], "exchange", "BSE", "UMRN_NO", id, "ACH_AMOUNT", number(p[1]),
                        "type", "X".equals(p[2]) ? "XSIP" : "I".equals(p[2]) ? "ISIP" : "E-MANDATE", "ACC_NO", p[3], "ACC_TYPE", p[4],
                        "IFSC_CODE", p[5], "BANK_NAME", bankName(p[5].toUpperCase(Locale.ENGLISH)), "FROM_DATE", p[7], "TO_DATE", p[8], "STATUS", "REGISTERED"));
                return "100|MANDATE REGISTRATION DONE SUCCESSFULLY|" + id;
            }
            default: return "101|FAILED: UNKNOWN FLAG " + flag;
        }
    }
}
