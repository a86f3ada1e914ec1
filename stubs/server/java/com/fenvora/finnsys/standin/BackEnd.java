package com.fenvora.finnsys.standin;

import com.fenvora.finnsys.standin.Ledger.Holding;
import com.fenvora.finnsys.standin.Ledger.Inv;
import com.fenvora.finnsys.standin.Ledger.Txn;
import com.fenvora.finnsys.standin.StandInServer.Req;
import com.fenvora.finnsys.standin.StandInServer.Res;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.fenvora.finnsys.standin.Ledger.date;
import static com.fenvora.finnsys.standin.Ledger.money;
import static com.fenvora.finnsys.standin.Ledger.nav;
import static com.fenvora.finnsys.standin.Ledger.round;
import static com.fenvora.finnsys.standin.StandInServer.json;
import static com.fenvora.finnsys.standin.StandInServer.obj;
import static com.fenvora.finnsys.standin.StandInServer.xml;

/** The advisor's back end (login and the "svc" operations), its directory and the fund-data host. */
final class BackEnd {
    private final Ledger l;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> otps = new ConcurrentHashMap<>();
    private final Map<String, Inv> tokens = new ConcurrentHashMap<>();
    final List<JSONObject> mails = new ArrayList<>();
    /** BSE client codes handed out by generatebseclientcode. */
    final Map<String, Inv> issued = new ConcurrentHashMap<>();

    BackEnd(Ledger ledger) {
        l = ledger;
    }

    private static Res no(String msg) throws Exception {
        return json(obj("code", 0, "msg", msg));
    }

    private static Res done(String msg) throws Exception {
        return json(obj("code", 1, "msg", msg));
    }

    /** The investor whose credentials (usr, pwd) these are, or null. */
    Inv user(String usr, String pwd) {
        Inv inv = tokens.get(pwd);
        return inv != null && ("inv" + inv.id).equals(usr) ? inv : null;
    }

    // ---- master.login.asp: OTP login

    synchronized Res login(Req r) throws Exception {
        String mob = r.get("mob"), otp = r.get("otp");
        List<Inv> profiles = new ArrayList<>();
        for (Inv inv : l.investors.values()) if (inv.p.optString("mobile").equals(mob)) profiles.add(inv);
        if (profiles.isEmpty()) return no("Mobile number is not registered");
        if (otp.isEmpty()) {
            String code = String.format("%06d", random.nextInt(1000000));
            otps.put(mob, new String[]{code, String.valueOf(Instant.now().plusSeconds(600).getEpochSecond())});
            StandInServer.issueOtp(mob, code);
            return done("OTP sent to your registered mobile number");
        }
        String[] issued = otps.get(mob);
        if (issued == null || !issued[0].equals(otp) || Instant.now().getEpochSecond() > Long.parseLong(issued[1]))
            return no("Invalid OTP");
        JSONArray results = new JSONArray();
        for (Inv inv : profiles) {
            if (!r.has("invid")) results.put(obj("invid", String.valueOf(inv.id), "invname", inv.name()));
            else if (r.get("invid").equals(String.valueOf(inv.id))) {
                String pwd = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                tokens.put(pwd, inv);
                results.put(obj("invid", String.valueOf(inv.id), "usr", "inv" + inv.id, "pwd", pwd,
                        "kycstat", inv.p.optString("kycstat", "UNKNOWN"), "invname", dash(inv.name()),
                        "invemail", dash(inv.p.optString("email")), "invdob", dash(inv.p.optString("dob"))));
            }
        }
        return results.length() == 0 ? no("Investor is not registered with this mobile number")
                : json(obj("code", 1, "results", results));
    }

    private static String dash(String v) {
        return v == null || v.isEmpty() ? "-" : v;
    }

    // ---- master.service.asp

    List<Inv> scope(Inv me) {
        List<Inv> out = new ArrayList<>();
        for (Inv inv : l.investors.values())
            if (inv == me || me.p.optBoolean("head") && me.group() != 0 && inv.group() == me.group()) out.add(inv);
        return out;
    }

    /** The investors a call is about: invid / investor_id, else group_id, else {@code whole} ? everyone visible : me. */
    private List<Inv> who(Req r, Inv me, boolean whole) {
        String id = r.has("invid") ? r.get("invid") : r.get("investor_id");
        List<Inv> scope = scope(me);
        if (!id.isEmpty()) {
            for (Inv inv : scope) if (String.valueOf(inv.id).equals(id)) return new ArrayList<>(Arrays.asList(inv));
            return new ArrayList<>();
        }
        if (r.has("group_id")) return r.get("group_id").equals(String.valueOf(me.group())) && me.p.optBoolean("head")
                ? scope : new ArrayList<>();
        return whole ? scope : new ArrayList<>(Arrays.asList(me));
    }

    synchronized Res service(Req r) throws Exception {
        String svc = r.get("svc");
        Inv me = user(r.get("log"), r.get("pwd"));
        if (me == null) {
            if ("home".equals(svc) && !r.has("log")) return json(appInfo());
            return json(obj("responsecode", "-1", "msg", "Session expired. Please log in again."));
        }
        List<Inv> who = who(r, me, Arrays.asList("gettxngw", "invfoliomaster", "mypursefoliomaster").contains(svc));
        if (who.isEmpty()) return no("Investor not found");
        Inv t = who.get(0);
        switch (svc) {
            case "home": return home(me, t);
            case "family": return family(me);
            case "gettxngw": return gateway(who);
            case "pandl": return holdingRows(who, r, false);
            case "myinvestments": return holdingRows(who, r, true);
            case "portfolio": return portfolio(who);
            case "xirr": return xirr(who, r.get("asset_type"));
            case "soa": return soa(who, r);
            case "gettxns": return transactions(who);
            case "sipstp": return sips(who);
            case "invfoliomaster": return folios(who, r.get("amcid"), false);
            case "mypursefoliomaster": return pursefolios(who, r);
            case "getcart": return cart(t);
            case "addcartlumpsum":
            case "addcartsip":
            case "addcartredemption":
            case "addcartswitch": return addCart(t, r);
            case "deletecart": return deleteCart(t, r.get("del"));
            case "mygoals": return goals(t);
            case "getgoal": return goal(t, r.get("gid"));
            case "setgoal": return setGoal(t, r);
            case "deletegoal": return deleteGoal(t, r.get("gid"));
            case "goalinvestments": return goalInvestments(t, r.get("gid"));
            case "goalmapping": return goalMapping(me, r);
            case "riskrating": return json(obj("code", 1, "results", obj("def_inf", l.advisor.optInt("def_inf", 6))));
            case "riskprofiling.basic":
            case "riskprofiling.detail": return riskProfiling(t, r, svc.endsWith("detail"));
            case "riskprofiling.change": return setRisk(t, r.get("pr_id"));
            case "fundrecom": return recommend(t, r.get("risk_id"));
            case "newsandarticles": return posts(r);
            case "notiflist": return notifications(me);
            case "referclient": return mail(me, "Referral", r, "toname", "toemail", "tomob");
            case "mailtoadmin": return mail(me, "Query", r, "subject", "body");
            case "updateinvestor": return updateInvestor(t, r);
            case "getinvestordetails": return investorDetails(t);
            case "generatebseclientcode": return bseCode(t);
            case "savenseiin": return saveAccount(me, r, true);
            case "savebsecode": return saveAccount(me, r, false);
            default: return json(obj("code", -2, "msg", "Unknown service " + svc));
        }
    }

    private JSONObject appInfo() throws Exception {
        return obj("code", 1, "hasapp", false, "custapp", false, "forcemove", false, "urland", "Coming Soon",
                "appname", l.advisor.optString("appname"), "mob", l.advisor.optString("mob"), "hasvideokyc_android", "true");
    }

    private Res home(Inv me, Inv t) throws Exception {
        int goals = 0, unread = 0;
        for (JSONObject g : l.goals) if (g.optInt("inv") == t.id) goals++;
        for (JSONObject n : me.notes) if (n.optInt("isread") == 0) unread++;
        String risk = t.p.has("risk") ? String.valueOf(t.p.optInt("risk")) : "";
        return json(appInfo().put("inv_iin_list", accounts(Arrays.asList(t), true))
                .put("inv_code_list", accounts(Arrays.asList(t), false)).put("goal", String.valueOf(goals))
                .put("cart", String.valueOf(t.cart.size())).put("notif", String.valueOf(unread)).put("risk_id", risk)
                .put("risk_name", risk.isEmpty() ? "" : l.data.getJSONArray("riskProfiles").getString(Integer.parseInt(risk) - 1)));
    }

    private Res family(Inv me) throws Exception {
        JSONArray others = new JSONArray();
        boolean head = me.p.optBoolean("head") && me.group() != 0;
        if (head) for (Inv inv : scope(me))
            if (inv != me) others.put(obj("invid", String.valueOf(inv.id), "invname", inv.name(), "invemail", dash(inv.p.optString("email"))));
        return json(obj("code", 1, "groupid", head ? String.valueOf(me.group()) : "", "results", others));
    }

    JSONArray accounts(List<Inv> who, boolean nse) throws Exception {
        JSONArray out = new JSONArray();
        for (Inv inv : who) {
            for (JSONObject a : nse ? inv.iins : inv.codes) {
                JSONObject row = obj("INV_ID", inv.id, "INV_NAME", inv.name(), "IIN_TAG", "", "CODE_TAG", "");
                if (nse) row.put("IIN", a.getString("IIN")).put("IS_IIN_ACTIVE", a.optString("active", "N"));
                else row.put("CODE", a.getString("CODE")).put("BANK_AC_NO", a.optString("BANK_AC_NO"))
                        .put("PAN_NO", inv.p.optString("pan").replace("-", ""));
                JSONArray natures = l.masters.getJSONArray("holding");
                for (int i = 0; i < natures.length(); i++)
                    if (natures.getJSONArray(i).getString(0).equals(a.optString("holding", "SI")))
                        row.put("HOLD_NATURE_DESC", natures.getJSONArray(i).getString(1));
                out.put(row);
            }
        }
        return out;
    }

    private Res gateway(List<Inv> who) throws Exception {
        JSONObject a = l.advisor, row = obj("GWNAME", a.getString("gateway"));
        for (String k : new String[]{"NSE_BROK_CODE", "NSE_APPL_ID", "NSE_PWD", "NSE_EUIN", "BSE_USER_ID", "BSE_MEMBER_ID", "BSE_PWD", "BSE_EUIN"})
            row.put(k, a.getString(k));
        JSONArray iins = accounts(who, true), codes = accounts(who, false);
        row.put("INV_IIN_LIST", iins.length() > 0 ? iins : "").put("INV_CODE_LIST", codes.length() > 0 ? codes : "");
        return json(obj("code", 1, "results", new JSONArray().put(row)));
    }

    // ---- holdings

    List<Holding> holdingsOf(List<Inv> who) {
        List<Holding> out = new ArrayList<>();
        for (Holding h : l.holdings) if (who.contains(h.inv) && !h.txns.isEmpty()) out.add(h);
        return out;
    }

    String goalName(Holding h) throws Exception {
        for (JSONObject g : l.goals) {
            JSONArray map = g.getJSONArray("map");
            for (int i = 0; i < map.length(); i++)
                if (map.getJSONArray(i).getString(0).equals(h.folio) && map.getJSONArray(i).getInt(1) == h.sid())
                    return g.optString("GOAL_NAME_1");
        }
        return "";
    }

    boolean hasSip(Holding h) throws Exception {
        for (JSONObject s : l.sips) if (s.optInt("inv") == h.inv.id && s.getString("folio").equals(h.folio) && s.getInt("sid") == h.sid()) return true;
        return false;
    }

    JSONObject holdingRow(Holding h) throws Exception {
        JSONObject s = h.s;
        double units = h.units(), nav = nav(s), value = units * nav, cost = h.cost();
        LocalDate today = Ledger.today(), first = h.txns.get(0).d, last = h.txns.get(h.txns.size() - 1).d;
        int asset = l.assetOf(s);
        JSONArray sub = l.subAsset(s.optInt("sub"));
        double prev = nav(s, today.minusDays(1));
        return obj("invname", h.inv.name(), "investor_id", h.inv.id, "folio", h.folio, "actualfolio", h.folio,
                "schemename", s.getString("name"), "schemeid", h.sid(), "currnav", round(nav, 4), "currnavdate", date(today),
                "balunits", round(units, 4), "purcost", money(cost), "currval", money(value), "divreinv", "0.00",
                "divpaid", "0.00", "pl", money(value - cost), "assettype", l.assetName(asset), "assettypeid", asset,
                "schemetype", sub.getString(1), "schemetypeid", sub.getInt(0), "lasttxndate", date(last), "stdt", date(first),
                "matdate", s.has("tenure") ? date(first.plusYears(s.getInt("tenure"))) : "-",
                "xirr", Ledger.xirrText(Arrays.asList(h)), "issip", hasSip(h), "gname", goalName(h),
                "amc_id", String.valueOf(s.optInt("amc")), "change", round((nav - prev) / prev * 100, 2),
                "schemeobj", s.optString("obj"), "riskname", l.riskName(s));
    }

    private Res holdingRows(List<Inv> who, Req r, boolean all) throws Exception {
        JSONArray rows = new JSONArray();
        for (Holding h : holdingsOf(who)) {
            if (r.has("schemeid") && !r.get("schemeid").equals(String.valueOf(h.sid()))) continue;
            if (r.has("folio") && !Ledger.sameFolio(h.folio, r.get("folio"))) continue;
            if (all || h.units() > 0) rows.put(holdingRow(h));
        }
        return rows.length() == 0 ? no("No investments found") : json(obj("code", 1, "results", rows));
    }

    private Res portfolio(List<Inv> who) throws Exception {
        JSONArray data = new JSONArray();
        for (Inv inv : who) {
            JSONArray sub = new JSONArray();
            for (Holding h : holdingsOf(Arrays.asList(inv))) {
                if (h.units() <= 0) continue;
                JSONObject row = holdingRow(h);
                sub.put(obj("schemename", row.get("schemename"), "folio", h.folio, "assettype", row.get("assettype"),
                        "cval", row.get("currval"), "cost", row.get("purcost")));
            }
            if (sub.length() > 0) data.put(obj("invid", inv.id, "invname", inv.name(), "subdata", sub));
        }
        return data.length() == 0 ? no("No investments found")
                : json(obj("code", 1, "results", new JSONArray().put(obj("data", data))));
    }

    private Res xirr(List<Inv> who, String assetType) throws Exception {
        List<Holding> list = new ArrayList<>();
        for (Holding h : holdingsOf(who))
            if (assetType.isEmpty() || l.assetName(l.assetOf(h.s)).equalsIgnoreCase(assetType)) list.add(h);
        return json(obj("code", 1, "xirr", Ledger.xirrText(list)));
    }

    private Res soa(List<Inv> who, Req r) throws Exception {
        Holding h = l.find(who, r.get("folio"), r.has("sid") ? r.get("sid") : null);
        if (h == null) return no("No transactions found");
        JSONArray sdata = new JSONArray();
        for (Txn t : h.txns)
            sdata.put(obj("txndate", date(t.d), "amount", round(t.amount, 2), "txntype", t.label(), "units", t.units, "nav", t.nav));
        return json(obj("code", 1, "results", new JSONArray().put(obj("sid", h.sid(), "folio", h.folio,
                "schemename", h.s.getString("name"), "costval", round(h.cost(), 2), "latestnavdate", date(Ledger.today()),
                "balunits", h.units(), "sdata", sdata))));
    }

    private Res transactions(List<Inv> who) throws Exception {
        List<Object[]> all = new ArrayList<>();
        for (Holding h : holdingsOf(who)) for (Txn t : h.txns) all.add(new Object[]{t, h});
        all.sort(Comparator.comparing((Object[] o) -> ((Txn) o[0]).d).reversed());
        JSONArray rows = new JSONArray();
        for (Object[] o : all) {
            Txn t = (Txn) o[0];
            Holding h = (Holding) o[1];
            rows.put(obj("txndate", date(t.d), "schemename", h.s.getString("name"), "txntype", t.label(),
                    "amount", money(t.amount), "units", t.units, "nav", t.nav, "folio", h.folio, "invname", h.inv.name()));
        }
        return rows.length() == 0 ? no("No transactions found") : json(obj("code", 1, "results", rows));
    }

    private Res sips(List<Inv> who) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject s : l.sips) {
            Inv inv = l.investors.get(s.getInt("inv"));
            if (!who.contains(inv)) continue;
            Holding h = l.holding(inv, s.getString("folio"), s.getInt("sid"));
            int paid = 0;
            for (Txn t : h.txns) if ("S".equals(t.type)) paid++;
            JSONObject bank = inv.banks.isEmpty() ? new JSONObject() : inv.banks.get(0);
            rows.put(obj("scheme_name", h.s.getString("name"), "folio", h.folio, "debit_day", s.getInt("day"),
                    "installment", s.getDouble("amt"), "bank_ac_no", s.optString("bank_ac_no", bank.optString("acno")),
                    "bank_name", s.optString("bank_name", bank.optString("name")), "currval", round(h.units() * nav(h.s), 2),
                    "start_date", s.getString("start"), "end_date", s.getString("end"), "tot_inst", String.valueOf(paid),
                    "xirr", Ledger.xirrText(Arrays.asList(h)), "amc_id", String.valueOf(h.s.optInt("amc"))));
        }
        return json(obj("code", 1, "sipdata", rows));
    }

    private Res folios(List<Inv> who, String amcId, boolean purse) throws Exception {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (Holding h : holdingsOf(who)) {
            String amc = String.valueOf(h.s.optInt("amc"));
            if (!amcId.isEmpty() && !amcId.equals(amc)) continue;
            JSONObject row = obj("folio", h.folio, "actualfolio", h.folio, "amcid", amc,
                    "amc_name", l.amc(h.s.optInt("amc")).optString("AMC_NAME"), "investor_name", h.inv.name(),
                    "investor_id", String.valueOf(h.inv.id), "joint_name1", "", "joint_name2", "");
            if (purse) row.put("isdefault", h.folio.equals(h.inv.p.optString("purseFolio")) ? "Y" : "N");
            out.putIfAbsent(h.inv.id + amc + h.folio, row);
        }
        return out.isEmpty() ? no("No folios found") : json(obj("code", 1, "results", new JSONArray(out.values())));
    }

    private Res pursefolios(List<Inv> who, Req r) throws Exception {
        if (r.has("folio")) {
            for (Holding h : holdingsOf(who)) if (Ledger.sameFolio(h.folio, r.get("folio"))) h.inv.p.put("purseFolio", h.folio);
        }
        return folios(who, r.get("amcid"), true);
    }

    // ---- cart

    private Res cart(Inv t) throws Exception {
        return t.cart.isEmpty() ? no("Your cart is empty") : json(obj("code", 1, "results", new JSONArray(t.cart)));
    }

    private Res addCart(Inv t, Req r) throws Exception {
        String type = r.get("sub_txn_type");
        JSONObject s = r.has("schm_id") ? l.scheme(r.get("schm_id")) : l.schemeByCode(r.get("prod_code"));
        JSONArray err = new JSONArray();
        if (s == null) return json(obj("code", 0, "errmsg", new JSONArray().put("Scheme not found")));
        double amount = number(r.get("txn_amount")), units = number(r.get("txn_units"));
        JSONObject line = obj("id", (long) l.nextId(), "sub_txn_type", type, "schm_id", s.getInt("sid"),
                "prod_name", r.has("prod_name") ? r.get("prod_name") : s.getString("name"), "prod_code", r.get("prod_code"),
                "amc_code", r.get("amc_code"), "amc_name", r.get("amc_name"), "folio", r.get("folio"),
                "txn_amount", r.get("txn_amount"), "txn_units", r.get("txn_units"), "all_units", r.has("all_units") ? r.get("all_units") : "N",
                "reinv_flag", r.get("reinv_flag"), "sip_day", r.get("sip_day"), "sip_amt", r.get("sip_amt"),
                "sip_freq", r.get("sip_freq"), "sip_st_date", r.get("sip_st_date"), "sip_en_date", r.get("sip_en_date"),
                "tgt_prod_code", r.get("tgt_prod_code"), "tgt_prod_name", r.get("tgt_prod_name"),
                "tgt_reinv_flag", r.get("tgt_reinv_flag"), "joint_name1", "", "joint_name2", "");
        Holding held = r.has("folio") ? l.find(Arrays.asList(t), r.get("folio"), s.getInt("sid")) : null;
        if ("N".equals(type) || "S".equals(type)) {
            if (r.has("folio") && l.find(Arrays.asList(t), r.get("folio"), null) == null) err.put("Folio " + r.get("folio") + " not found");
            line.put("pur_type", held != null && held.units() > 0 ? "A" : "F");
            if ("N".equals(type) && amount < s.optDouble("minPur"))
                err.put("Minimum purchase amount is Rs " + money(s.optDouble("minPur")));
            if ("S".equals(type)) {
                double sip = number(r.get("sip_amt"));
                if (sip < s.optDouble("minSip") || s.optDouble("minSip") == 0)
                    err.put(s.optDouble("minSip") == 0 ? "SIP is not allowed in this scheme" : "Minimum SIP amount is Rs " + money(s.optDouble("minSip")));
                try {
                    if (!LocalDate.parse(r.get("sip_en_date"), Ledger.DMY).isAfter(LocalDate.parse(r.get("sip_st_date"), Ledger.DMY)))
                        err.put("SIP end date must be after the start date");
                } catch (Exception e) {
                    err.put("SIP dates must be dd-MMM-yyyy");
                }
                if (amount == 0) line.put("txn_amount", r.get("sip_amt"));
            }
        } else if ("R".equals(type) || "W".equals(type)) {
            if (held == null || held.units() <= 0) err.put("No units to " + ("R".equals(type) ? "redeem" : "switch") + " in folio " + r.get("folio"));
            else if (!"Y".equals(r.get("all_units"))) {
                double value = held.units() * nav(s);
                if (amount <= 0 && units <= 0) err.put("Enter an amount or units");
                else if (amount > value + 0.005 || units > held.units()) err.put("Only " + held.units() + " units (Rs " + money(value) + ") are available");
            }
            if ("W".equals(type) && l.schemeByCode(r.get("tgt_prod_code")) == null) err.put("Target scheme not found");
            if (!r.has("txn_amount")) line.put("txn_amount", "");
        } else err.put("Unknown transaction type " + type);
        if (err.length() > 0) return json(obj("code", 0, "errmsg", err));
        t.cart.add(line);
        return json(obj("code", 1, "msg", "Added to cart", "id", line.get("id"), "cart", t.cart.size()));
    }

    static double number(String v) {
        try {
            return Double.parseDouble(v.replace(",", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    Res deleteCart(Inv t, String ids) throws Exception {
        List<String> del = Arrays.asList(ids.replace(" ", "").split(","));
        t.cart.removeIf(line -> del.contains(String.valueOf(line.opt("id"))));
        return cart(t);
    }

    // ---- goals

    private JSONObject findGoal(Inv t, String gid) throws Exception {
        for (JSONObject g : l.goals) if (g.optInt("inv") == t.id && String.valueOf(g.get("gid")).equals(gid)) return g;
        return null;
    }

    private int goalCount(Inv t) {
        int n = 0;
        for (JSONObject g : l.goals) if (g.optInt("inv") == t.id) n++;
        return n;
    }

    private JSONObject goalRow(JSONObject g) throws Exception {
        JSONObject plan = Ledger.plan(g);
        int type = g.optInt("gtp");
        JSONObject row = obj("gid", g.get("gid"), "goal_name", g.optString("GOAL_NAME_1"), "goal_type", type,
                "roi", g.optInt("C_RET_1"), "inflation_rate", g.optInt("C_INF_1"));
        for (String k : new String[]{"start_date", "target_date", "net_future_value", "monthly_invest", "annual_invest", "lumpsum_invest"})
            row.put(k, plan.opt(k));
        if (type == 3) row.put("ret_age", g.optInt("C_RET_AGE_1")).put("roi_post_retirement", g.optInt("C_RET_POST_1"))
                .put("monthly_spending", g.optDouble("C_MONTHLY_SPENDING_1")).put("life_exp", g.optInt("C_LIFE_EXP_1"));
        else row.put("goal_years", g.optInt("C_YEAR_1")).put("goal_cost", g.optDouble("C_COST_1"));
        if (type == 1 || type == 2) row.put("child_name", g.optString("C_NAME_1")).put("child_age", g.optString("C_AGE_1"));
        return row;
    }

    private Res goals(Inv t) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject g : l.goals) if (g.optInt("inv") == t.id) rows.put(goalRow(g));
        return rows.length() == 0 ? no("No goals found") : json(obj("code", 1, "results", rows));
    }

    private Res goal(Inv t, String gid) throws Exception {
        JSONObject g = findGoal(t, gid);
        return g == null ? no("Goal not found")
                : json(obj("code", 1, "gtot", String.valueOf(goalCount(t)), "results", new JSONArray().put(goalRow(g))));
    }

    private Res setGoal(Inv t, Req r) throws Exception {
        JSONObject g = r.has("gid") ? findGoal(t, r.get("gid")) : null;
        if (r.has("gid") && g == null) return json(obj("code", 0, "errmsg", new JSONArray().put("Goal not found")));
        JSONObject next = g == null ? obj("inv", t.id, "start", date(Ledger.today()), "map", new JSONArray()) : new JSONObject(g.toString());
        next.put("gtp", r.has("gtp") ? Integer.parseInt(r.get("gtp")) : next.optInt("gtp"));
        for (Map.Entry<String, String> e : r.p.entrySet())
            if (e.getKey().matches("[A-Z_]+_1")) next.put(e.getKey(), e.getKey().endsWith("NAME_1") ? e.getValue() : (Object) number(e.getValue()));
        if (!next.has("GOAL_NAME_1")) next.put("GOAL_NAME_1", new String[]{"", "Education", "Marriage", "Retirement", "My Goal"}[Math.min(4, Math.max(0, next.optInt("gtp")))]);
        JSONObject plan = Ledger.plan(next);
        if (plan.has("errmsg")) return json(obj("code", 0, "errmsg", plan.get("errmsg")));
        if (g == null) {
            g = next.put("gid", l.nextId());
            l.goals.add(g);
        } else for (Iterator<String> k = next.keys(); k.hasNext(); ) {
            String key = k.next();
            g.put(key, next.get(key));
        }
        return json(obj("code", 1, "gtot", String.valueOf(goalCount(t)), "results", new JSONArray().put(goalRow(g))));
    }

    private Res deleteGoal(Inv t, String gid) throws Exception {
        JSONObject g = findGoal(t, gid);
        if (g == null) return no("Goal not found");
        l.goals.remove(g);
        return json(obj("code", 1, "gtot", String.valueOf(goalCount(t))));
    }

    private Res goalInvestments(Inv t, String gid) throws Exception {
        JSONObject g = findGoal(t, gid);
        if (g == null) return no("Goal not found");
        JSONArray rows = new JSONArray(), map = g.getJSONArray("map");
        for (int i = 0; i < map.length(); i++) {
            JSONObject s = l.scheme(map.getJSONArray(i).get(1));
            rows.put(obj("schemename", s.getString("name"), "actualfolio", map.getJSONArray(i).getString(0),
                    "folio", map.getJSONArray(i).getString(0), "schemeid", s.getInt("sid")));
        }
        return json(obj("code", 1, "results", rows));
    }

    private Res goalMapping(Inv me, Req r) throws Exception {
        JSONObject goal = null;
        for (Inv inv : scope(me)) if (goal == null) goal = findGoal(inv, r.get("gid"));
        Holding h = l.find(scope(me), r.get("folio"), r.get("scheme_id"));
        if (goal == null || h == null) return no(goal == null ? "Goal not found" : "Folio not found");
        for (JSONObject g : l.goals) {
            JSONArray map = g.getJSONArray("map");
            for (int i = map.length() - 1; i >= 0; i--)
                if (map.getJSONArray(i).getString(0).equals(h.folio) && map.getJSONArray(i).getInt(1) == h.sid()) map.remove(i);
        }
        if ("1".equals(r.get("todo"))) goal.getJSONArray("map").put(new JSONArray().put(h.folio).put(h.sid()));
        return done("1".equals(r.get("todo")) ? "Mapped to " + goal.optString("GOAL_NAME_1") : "Removed from " + goal.optString("GOAL_NAME_1"));
    }

    // ---- risk profile and recommendations

    private Res riskProfiling(Inv t, Req r, boolean detail) throws Exception {
        String[] keys = detail ? new String[]{"have_home", "saving_perc", "savings_acc", "investment_exp", "investment_dec", "define_risk"}
                : new String[]{"qualification", "occupation", "emp_level", "earning_members", "dependent_members"};
        JSONArray err = new JSONArray();
        for (String k : keys) {
            if (!r.has(k)) err.put(k + " is required");
            else t.risk.put(k, r.get(k));
        }
        if (err.length() > 0) return json(obj("code", 0, "errmsg", err));
        if (!detail) return done("Saved");
        double sum = 0;
        int n = 0;
        for (String k : keys) {
            double v = number(t.risk.get(k));
            if (v > 0) {
                sum += v;
                n++;
            }
        }
        int risk = n == 0 ? 2 : (int) Math.max(1, Math.min(4, Math.round(sum / n)));
        t.p.put("risk", risk);
        return json(obj("code", 1, "risk_id", String.valueOf(risk), "risk_name", l.data.getJSONArray("riskProfiles").getString(risk - 1)));
    }

    private Res setRisk(Inv t, String id) throws Exception {
        int risk = (int) number(id);
        if (risk < 1 || risk > 4) return no("Unknown risk profile");
        t.p.put("risk", risk);
        return done("Risk profile set to " + l.data.getJSONArray("riskProfiles").getString(risk - 1));
    }

    private Res recommend(Inv t, String riskId) throws Exception {
        int risk = riskId.matches("[1-4]") ? Integer.parseInt(riskId) : t.p.optInt("risk", 2);
        JSONArray recom = new JSONArray();
        for (int c = 1; c <= 5; c++) {
            JSONArray ids = new JSONArray();
            for (JSONObject s : l.schemes.values()) {
                JSONArray catg = s.getJSONArray("catg");
                boolean in = false;
                for (int i = 0; i < catg.length(); i++) in |= catg.getInt(i) == c;
                if (in && !l.isNfo(s) && ((c != 1 && c != 4) || s.optInt("risk") <= risk + 1)) ids.put(s.getInt("sid"));
            }
            recom.put(obj("catg_id", String.valueOf(c), "schemelist", ids));
        }
        return json(obj("code", 1, "recom", recom));
    }

    // ---- content, notifications, messages

    private Res posts(Req r) throws Exception {
        List<JSONObject> posts = Ledger.list(l.data.getJSONArray("posts"));
        posts.sort(Comparator.comparing((JSONObject p) -> p.optInt("post_id")).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject p : posts) {
            if (r.has("post_type_id") && !r.get("post_type_id").equals(String.valueOf(p.getInt("post_type_id")))) continue;
            if (r.has("for_dashboard") && rows.length() >= 4) break;
            rows.put(new JSONObject(p.toString()).put("thumbnail", "https://fund-portal.example/img/post-" + p.getInt("post_id") + ".png"));
        }
        return rows.length() == 0 ? no("No posts found") : json(obj("code", 1, "posts", rows));
    }

    private Res notifications(Inv me) throws Exception {
        List<JSONObject> notes = new ArrayList<>(me.notes);
        notes.sort(Comparator.comparing((JSONObject n) -> LocalDate.parse(n.optString("senton"), Ledger.DMY)).reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject n : notes) {
            rows.put(new JSONObject(n.toString()));
            n.put("isread", 1);
        }
        return rows.length() == 0 ? no("No notifications") : json(obj("code", 1, "results", rows));
    }

    private Res mail(Inv me, String kind, Req r, String... fields) throws Exception {
        JSONObject mail = obj("from", me.name(), "kind", kind, "on", date(Ledger.today()));
        for (String f : fields) {
            if (!r.has(f) && !"toemail".equals(f)) return no(f + " is required");
            mail.put(f, r.get(f));
        }
        if (r.has("tomob") && !r.get("tomob").matches("\\d{10}")) return no("Enter a 10 digit mobile number");
        if (r.has("toemail") && !r.get("toemail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return no("Enter a valid e-mail address");
        mails.add(mail);
        System.out.println("[stand-in] mail to " + l.advisor.optString("email") + ": " + mail);
        return done("Referral".equals(kind) ? "Thank you for the referral" : "Your query has been sent to your advisor");
    }

    // ---- investor profile and exchange accounts

    private Res updateInvestor(Inv t, Req r) throws Exception {
        boolean force = "1".equals(r.get("forceupdate"));
        String[][] keys = {{"invname", "name"}, {"invemail", "email"}, {"invdob", "dob"}, {"invpan", "pan"},
                {"kycstat", "kycstat"}, {"gender", "gender"}, {"add1", "add1"}, {"city", "city"}, {"state", "state"},
                {"pincode", "pincode"}, {"birth_place", "birth_place"}, {"income", "income"}};
        for (String[] k : keys) {
            if (!r.has(k[0])) continue;
            if ("invdob".equals(k[0])) {
                try {
                    LocalDate.parse(r.get(k[0]), Ledger.DMY);
                } catch (Exception e) {
                    return no("Date of birth must be dd-MMM-yyyy");
                }
            }
            String old = t.p.optString(k[1]);
            if (force || old.isEmpty() || "-".equals(old)) t.p.put(k[1], "invpan".equals(k[0]) ? r.get(k[0]).toUpperCase(Locale.ENGLISH) : r.get(k[0]));
        }
        return done("Profile updated");
    }

    private Res investorDetails(Inv t) throws Exception {
        JSONObject p = t.p, row = obj("invid", t.id);
        for (String k : new String[]{"name", "dob", "birth_place", "income", "gender", "add1", "add2", "city", "state", "pincode", "email", "mobile", "pan"})
            row.put(k, "-".equals(p.optString(k)) ? "" : p.optString(k));
        return json(obj("code", 1, "results", new JSONArray().put(row)));
    }

    private Res bseCode(Inv t) throws Exception {
        StringBuilder initials = new StringBuilder();
        for (String part : t.name().split("\\s+")) if (!part.isEmpty() && initials.length() < 3) initials.append(part.charAt(0));
        String code;
        do code = initials.toString().toUpperCase(Locale.ENGLISH) + t.id + (char) ('A' + random.nextInt(26));
        while (issued.containsKey(code) || StandInServer.platform.account(code) != null);
        issued.put(code, t);
        return json(obj("code", 1, "bsecode", code));
    }

    private Res saveAccount(Inv t, Req r, boolean nse) throws Exception {
        String code = r.get(nse ? "iin" : "bsecode");
        if (code.isEmpty()) return no(nse ? "IIN is required" : "Client code is required");
        JSONObject known = StandInServer.platform.account(code);
        for (Inv inv : scope(t)) if (known != null && known.optInt("inv") == inv.id) t = inv;
        List<JSONObject> list = nse ? t.iins : t.codes;
        for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); )
            if (it.next().getString(nse ? "IIN" : "CODE").equals(code)) it.remove();
        JSONObject a = obj(nse ? "IIN" : "CODE", code, "tax", r.get("tax_status"), "holding", r.get("holding_nature"),
                "primary_name", r.get("primary_name"), "jh1_name", r.get("jh1_name"), "jh2_name", r.get("jh2_name"),
                "guardian_name", r.get("guardian_name"), "BANK_AC_NO", r.get("bank_ac_no"), "ifsc", r.get("bank_ifsc"), "actype", r.get("bank_ac_type"));
        a.put("active", known != null && known.optBoolean("documents") ? "Y" : "N");
        list.add(a);
        return done((nse ? "IIN " : "Client code ") + code + " saved");
    }

    // ---- directory (wrapper) and fund-data host

    Res arnInfo(Req r) throws Exception {
        JSONObject a = l.advisor;
        String site = a.getString("url").replaceAll("^https?://(www\\.)?", "").replaceAll("/+$", "");
        String arn = r.get("arn").replaceAll("^(https?://)?(www\\.)?", "").replaceAll("/+$", "");
        boolean match = r.has("mob") ? r.get("mob").equals(a.getString("mob"))
                : arn.equalsIgnoreCase(a.getString("ARN_no")) || arn.equalsIgnoreCase("ARN-" + a.getString("ARN_no")) || arn.equalsIgnoreCase(site);
        return match ? json(obj("code", 1, "result", new JSONArray().put(a))) : no("No Advisor Found");
    }

    Res versions(Req r) throws Exception {
        if (!r.get("arn").equals(l.advisor.getString("ARN_no"))) return no("Unknown ARN");
        JSONObject latest = null;
        for (JSONObject v : Ledger.list(l.data.getJSONArray("versions")))
            if (latest == null || v.getInt("dbn") > latest.getInt("dbn")) latest = v;
        if (latest == null || latest.getInt("dbn") <= (int) number(r.get("dbn"))) return no("App is up to date");
        return json(obj("code", 1, "force_update", latest.getString("force_update"), "version", latest.getString("ver")));
    }

    Res fundData(Req r, String name) throws Exception {
        switch (name) {
            case "master.scheme.php": return schemes(r);
            case "finnsysnav.asp": {
                JSONObject s = l.scheme(r.get("sid"));
                if (s == null) return no("Scheme not found");
                double max = 0, min = Double.MAX_VALUE;
                for (int d = 0; d < 365; d++) {
                    double nav = nav(s, Ledger.today().minusDays(d));
                    max = Math.max(max, nav);
                    min = Math.min(min, nav);
                }
                return json(obj("code", 1, "Max_Nav", max, "Min_Nav", min, "Risk_Name", l.riskName(s)));
            }
            case "api.master.php": {
                String typ = r.get("master_typ");
                JSONArray rows = new JSONArray();
                if ("1".equals(typ)) for (JSONObject a : Ledger.list(l.data.getJSONArray("amcs")))
                    rows.put(obj("AMC_ID", a.get("AMC_ID"), "AMC_NAME", a.get("AMC_NAME")));
                else if ("2".equals(typ)) rows = l.data.getJSONArray("assetTypes");
                else if ("3".equals(typ)) {
                    JSONArray subs = l.data.getJSONArray("subAssets");
                    for (int i = 0; i < subs.length(); i++)
                        rows.put(obj("SUB_ASSET_ID", subs.getJSONArray(i).get(0), "SUB_ASSET_NAME", subs.getJSONArray(i).get(1),
                                "ASSET_TYPE_ID", subs.getJSONArray(i).get(2)));
                } else return json(obj("code", -1, "msg", "Unknown master"));
                return json(obj("code", 0, "result", rows));
            }
            default: {
                Res master = master(name);
                return master != null ? master : new Res(404, "text/plain", "Unknown service " + name);
            }
        }
    }

    /** The masters: BSE service or NSE apiName, data list, row element, code element, name element. */
    private static final String[][] MASTERS = {{"bse.tax.asp", "tax", "tax_master", "tax_status_code", "tax_status_desc"},
            {"bse.holding.asp", "holding", "holding_nature", "hold_nature_code", "hold_nature_desc"},
            {"bse.occupation.asp", "occupation", "occupation_master", "occupation_code", "occupation_desc"},
            {"bse.country.asp", "country", "country_master", "country_code", "country_name"},
            {"bse.state.asp", "state", "Table", "STATE_CODE", "STATE_NAME"}, {"bse.actype.asp", "actype", "Table", "ACC_TYPE", "DESCRIPTION"},
            {"TAX", "tax", "tax_master", "tax_status_code", "tax_status_desc"},
            {"HOLDING_NATURE", "holding", "holding_nature", "hold_nature_code", "hold_nature_desc"},
            {"OCCUPATION", "occupation", "occupation_master", "occupation_code", "occupation_desc"},
            {"COUNTRY", "country", "country_master", "country_code", "country_name"}, {"STATE", "state", "state_master", "state_code", "state_name"},
            {"BANK", "bank", "BANK_MASTER", "BANK_CODE", "BANK_NAME"}, {"ACCOUNT_TYPE", "nseActype", "account_type", "acc_type", "description"},
            {"BILL_DESK_BANK", "bank", "BILLDESK_MASTER", "BD_BANK_CODE", "BANK_NAME"}};

    /** A master list as the exchanges send it: DataSet, return code 0, one element per row; null for an unknown name. */
    Res master(String name) throws Exception {
        for (String[] m : MASTERS) {
            if (!m[0].equals(name)) continue;
            StringBuilder out = new StringBuilder("<DataSet><service_return_code>0</service_return_code>");
            JSONArray rows = l.masters.getJSONArray(m[1]);
            for (int i = 0; i < rows.length(); i++)
                out.append('<').append(m[2]).append('>').append(Platform.el(m[3], rows.getJSONArray(i).getString(0)))
                        .append(Platform.el(m[4], rows.getJSONArray(i).getString(1)))
                        .append(name.startsWith("BILL") ? "<ACTIVEFLAG>Y</ACTIVEFLAG><BANK_CATEGORY>Net Banking</BANK_CATEGORY>" : "")
                        .append("</").append(m[2]).append('>');
            return xml(out.append("</DataSet>").toString());
        }
        return null;
    }

    private Res schemes(Req r) throws Exception {
        List<String> sids = r.p.containsKey("sid") ? Arrays.asList(r.get("sid").replace(" ", "").split(",")) : null;
        JSONArray rows = new JSONArray();
        for (JSONObject s : l.schemes.values()) {
            JSONObject row = l.schemeRow(s);
            if (sids != null) {
                if (!sids.contains(String.valueOf(s.getInt("sid")))) continue;
            } else {
                if (r.has("nfo") != l.isNfo(s) || "N".equals(s.optString("trade"))) continue;
                if (!"0".equals(r.get("amc_id")) && r.has("amc_id") && !r.get("amc_id").equals(String.valueOf(row.get("AMC_ID")))) continue;
                if (!"0".equals(r.get("asset_type_id")) && r.has("asset_type_id") && !r.get("asset_type_id").equals(String.valueOf(row.get("ASSET_TYPE_ID")))) continue;
                if (!"0".equals(r.get("sub_asset_id")) && r.has("sub_asset_id") && !r.get("sub_asset_id").equals(String.valueOf(row.get("SUB_ASSET_ID")))) continue;
                if (r.has("gr_div") && !r.get("gr_div").equalsIgnoreCase(s.optString("gr"))) continue;
            }
            rows.put(row);
        }
        return rows.length() == 0 ? json(obj("code", -1, "msg", "No schemes found")) : json(obj("code", 0, "result", rows));
    }
}
