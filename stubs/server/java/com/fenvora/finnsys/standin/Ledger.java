package com.fenvora.finnsys.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/** The stand-in's data (from data.json) and its state in memory, with the money arithmetic. */
final class Ledger {
    static final DateTimeFormatter DMY = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("dd-MMM-yyyy").toFormatter(Locale.ENGLISH);
    static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final LocalDate BASE = LocalDate.of(2020, 1, 1);

    final JSONObject advisor, masters, data;
    final Map<Integer, JSONObject> schemes = new LinkedHashMap<>();
    final Map<Integer, Inv> investors = new LinkedHashMap<>();
    final List<Holding> holdings = new ArrayList<>();
    final List<JSONObject> sips = new ArrayList<>(), goals = new ArrayList<>();
    private int nextId = 7000;

    static final class Inv {
        final int id;
        final JSONObject p;
        final List<JSONObject> cart = new ArrayList<>(), notes = new ArrayList<>(), iins = new ArrayList<>(),
                codes = new ArrayList<>(), banks = new ArrayList<>();
        final Map<String, String> risk = new LinkedHashMap<>();

        Inv(JSONObject p) {
            this.p = p;
            id = p.optInt("invid");
        }

        String name() {
            return p.optString("name");
        }

        int group() {
            return p.optInt("group", 0);
        }
    }

    static final class Txn {
        final LocalDate d;
        final String type;
        final double amount, units, nav;

        Txn(LocalDate d, String type, double amount, double units, double nav) {
            this.d = d;
            this.type = type;
            this.amount = amount;
            this.units = units;
            this.nav = nav;
        }

        boolean in() {
            return "P".equals(type) || "S".equals(type) || "SI".equals(type);
        }

        String label() {
            switch (type) {
                case "P": return "Purchase";
                case "S": return "SIP Purchase";
                case "SI": return "Switch In";
                case "SO": return "Switch Out";
                default: return "Redemption";
            }
        }
    }

    static final class Holding {
        final Inv inv;
        final String folio;
        final JSONObject s;
        final List<Txn> txns = new ArrayList<>();

        Holding(Inv inv, String folio, JSONObject s) {
            this.inv = inv;
            this.folio = folio;
            this.s = s;
        }

        int sid() {
            return s.optInt("sid");
        }

        double units() {
            double u = 0;
            for (Txn t : txns) u += t.in() ? t.units : -t.units;
            return Math.max(0, round(u, 4));
        }

        /** Cost of the units still held, by average cost. */
        double cost() {
            double u = 0, c = 0;
            for (Txn t : txns) {
                if (t.in()) {
                    u += t.units;
                    c += t.amount;
                } else if (u > 0) {
                    c -= c * Math.min(1, t.units / u);
                    u -= t.units;
                }
            }
            return u > 0.0001 ? c : 0;
        }
    }

    Ledger(Path file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        advisor = data.getJSONObject("advisor");
        masters = data.getJSONObject("masters");
        String gateway = System.getProperty("stand-in.gateway");
        if (gateway != null) advisor.put("gateway", gateway);
        for (JSONObject s : list(data.getJSONArray("schemes"))) schemes.put(s.getInt("sid"), s);
        for (JSONObject p : list(data.getJSONArray("investors"))) {
            Inv inv = new Inv(p);
            investors.put(inv.id, inv);
            if (p.has("bank")) inv.banks.add(p.getJSONObject("bank"));
            JSONArray iins = p.optJSONArray("iin"), codes = p.optJSONArray("bse");
            for (int i = 0; iins != null && i < iins.length(); i++)
                inv.iins.add(new JSONObject().put("IIN", iins.get(i)).put("active", "Y"));
            for (int i = 0; codes != null && i < codes.length(); i++)
                inv.codes.add(new JSONObject().put("CODE", codes.get(i)).put("BANK_AC_NO", p.getJSONObject("bank").optString("acno")));
        }
        LocalDate today = today();
        for (JSONObject h : list(data.getJSONArray("holdings"))) {
            Holding holding = holding(investors.get(h.getInt("inv")), h.getString("folio"), h.getInt("sid"));
            JSONObject sip = h.optJSONObject("sip");
            if (sip != null) {
                LocalDate start = LocalDate.parse(sip.getString("start"), DMY);
                JSONObject reg = new JSONObject().put("inv", holding.inv.id).put("folio", holding.folio)
                        .put("sid", holding.sid()).put("amt", sip.getDouble("amt")).put("day", sip.getInt("day"))
                        .put("start", sip.getString("start")).put("end", "31-Dec-2099").put("freq", "OM");
                sips.add(reg);
                // Every monthly installment from the start date up to today is bought at that
                // day's NAV, and no mandate debit or failed installment is ever recorded, unlike a
                // live SIP, whose installments depend on the bank debit going through.
                for (LocalDate d = start; !d.isAfter(today); d = d.plusMonths(1)) buy(holding, d, "S", sip.getDouble("amt"));
            }
            JSONArray txns = h.optJSONArray("txns");
            for (int i = 0; txns != null && i < txns.length(); i++) {
                JSONArray t = txns.getJSONArray(i);
                LocalDate d = LocalDate.parse(t.getString(0), DMY);
                String type = t.getString(1);
                if ("P".equals(type)) buy(holding, d, "P", t.getDouble(2));
                else if ("RA".equals(type)) sell(holding, d, "R", holding.units(), -1);
                else sell(holding, d, "R", t.getDouble(2) / nav(holding.s, d), t.getDouble(2));
            }
            holding.txns.sort((x, y) -> x.d.compareTo(y.d));
        }
        for (JSONObject g : list(data.getJSONArray("goals"))) {
            JSONArray map = g.has("map") ? (JSONArray) g.remove("map") : new JSONArray();
            g.put("gid", nextId()).put("map", map);
            goals.add(g);
        }
        for (JSONObject n : list(data.getJSONArray("notifications")))
            investors.get(n.getInt("inv")).notes.add(n.put("senton", date(today.minusDays(n.getInt("daysAgo")))));
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    synchronized int nextId() {
        return ++nextId;
    }

    static LocalDate today() {
        return LocalDate.now();
    }

    static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    static String money(double v) {
        return String.format(Locale.ENGLISH, "%,.2f", v);
    }

    static String date(LocalDate d) {
        return d.format(DMY);
    }

    // ---- schemes and NAVs

    JSONObject scheme(Object sid) {
        try {
            return schemes.get(Integer.parseInt(String.valueOf(sid).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A scheme by its NSE or BSE product code (a "-L1" suffix marks the BSE large-order code). */
    JSONObject schemeByCode(String code) throws Exception {
        for (JSONObject s : schemes.values())
            if (code != null && (code.equals(nseCode(s)) || code.equals(bseCode(s)) || code.equals(bseCode(s) + "-L1")))
                return s;
        return null;
    }

    String nseCode(JSONObject s) throws Exception {
        return amc(s.optInt("amc")).optString("AMC_CODE") + s.optInt("sid");
    }

    String bseCode(JSONObject s) throws Exception {
        return nseCode(s) + ("D".equals(s.optString("gr")) ? "-DP" : "-GR");
    }

    JSONObject amc(int id) throws Exception {
        for (JSONObject a : list(data.getJSONArray("amcs"))) if (a.getInt("AMC_ID") == id) return a;
        return new JSONObject();
    }

    JSONArray subAsset(int id) throws Exception {
        JSONArray subs = data.getJSONArray("subAssets");
        for (int i = 0; i < subs.length(); i++) if (subs.getJSONArray(i).getInt(0) == id) return subs.getJSONArray(i);
        return new JSONArray().put(id).put("-").put(0);
    }

    String assetName(int id) throws Exception {
        for (JSONObject a : list(data.getJSONArray("assetTypes")))
            if (a.getInt("ASSET_TYPE_ID") == id) return a.getString("ASSET_TYPE_NAME");
        return "-";
    }

    int assetOf(JSONObject s) throws Exception {
        return subAsset(s.optInt("sub")).getInt(2);
    }

    String riskName(JSONObject s) throws Exception {
        return data.getJSONArray("riskNames").getString(s.optInt("risk", 3) - 1);
    }

    boolean isNfo(JSONObject s) {
        return s.has("nfoDays");
    }

    LocalDate nfoEnd(JSONObject s) {
        return today().plusDays(s.optInt("nfoDays"));
    }

    /**
     * The NAV here is worked out from the scheme's nav0, growth and vol fields and the date, so
     * any past or future day has a value; real fund NAVs are declared by the fund house for each
     * business day from the value of its portfolio.
     */
    static double nav(JSONObject s, LocalDate d) throws Exception {
        double t = ChronoUnit.DAYS.between(BASE, d) / 365.25, phase = s.optInt("sid") % 7;
        double wave = s.optDouble("vol", 0) * (0.6 * Math.sin(2 * Math.PI * t / 1.3 + phase)
                + 0.4 * Math.sin(2 * Math.PI * t / 0.37 + 2 * phase));
        return round(s.getDouble("nav0") * Math.pow(1 + s.optDouble("growth", 0) / 100, t) * (1 + wave), 4);
    }

    static double nav(JSONObject s) throws Exception {
        return nav(s, today());
    }

    /** Return over a period in percent; annualised when the period is longer than a year. */
    static Double periodReturn(JSONObject s, int days) throws Exception {
        double now = nav(s), then = nav(s, today().minusDays(days));
        double r = days > 366 ? Math.pow(now / then, 365.0 / days) - 1 : now / then - 1;
        return round(r * 100, 2);
    }

    /** One row of master.scheme.php. */
    JSONObject schemeRow(JSONObject s) throws Exception {
        JSONObject amc = amc(s.optInt("amc"));
        JSONArray sub = subAsset(s.optInt("sub"));
        boolean trade = !"N".equals(s.optString("trade")), nfo = isNfo(s);
        LocalDate today = today();
        JSONObject row = new JSONObject().put("SCHM_ID", s.getInt("sid")).put("SCHEME_NAME", s.getString("name"))
                .put("AMC_ID", amc.optInt("AMC_ID")).put("AMC_NAME", amc.optString("AMC_NAME"))
                .put("AMC_CODE", amc.optString("AMC_CODE")).put("NSE_SCHEME_CODE", trade ? nseCode(s) : "")
                .put("BSE_SCHEME_CODE", trade ? bseCode(s) : "").put("PURCHASE_ALLOWED", trade ? "Y" : "N")
                .put("SIP_ALLOWED", trade && s.optDouble("minSip") > 0 ? "Y" : "N")
                .put("REDEMPTION_ALLOWED", trade && !nfo ? "Y" : "N").put("SWITCH_ALLOWED", trade && !nfo ? "Y" : "N")
                .put("min_pur_amt", s.optDouble("minPur")).put("min_sip_amt", s.optDouble("minSip"))
                .put("SIP_DATES", "1,5,10,15,20,25").put("SYSTEMATIC_FREQUENCIES", "OM,Q")
                .put("REINVEST_TAG", "D".equals(s.optString("gr")) ? "X" : "Z")
                .put("ASSET_TYPE", assetName(sub.getInt(2))).put("ASSET_TYPE_ID", sub.getInt(2))
                .put("SUB_ASSET_ID", sub.getInt(0)).put("SCHEME_TYPE", sub.getString(1))
                .put("NAV", round(nav(s), 4)).put("NAV_DATE", today + " 12:00:00.000")
                .put("RISK_NAME", riskName(s)).put("SCHM_OBJ", s.optString("obj"))
                .put("nfo_end_dt", nfo ? date(nfoEnd(s)) : "-");
        double prev = nav(s, today.minusDays(1));
        row.put("CHANGE", nfo ? JSONObject.NULL : round((nav(s) - prev) / prev * 100, 2));
        String[] keys = {"NINTY_DAY_RETURN", "SIX_MONTHS_RETURN", "ONE_YEAR_RETURN", "THREE_YEARS_RETURN"};
        int[] days = {90, 182, 365, 1095};
        for (int i = 0; i < keys.length; i++) row.put(keys[i], nfo ? JSONObject.NULL : periodReturn(s, days[i]));
        return row;
    }

    // ---- holdings and transactions

    Holding holding(Inv inv, String folio, int sid) {
        for (Holding h : holdings)
            if (h.inv == inv && h.folio.equals(folio) && h.sid() == sid) return h;
        Holding h = new Holding(inv, folio, schemes.get(sid));
        holdings.add(h);
        return h;
    }

    static Txn buy(Holding h, LocalDate d, String type, double amount) throws Exception {
        double nav = nav(h.s, d);
        Txn t = new Txn(d, type, amount, round(amount / nav, 4), nav);
        h.txns.add(t);
        return t;
    }

    /** Sells units; {@code amount} is what was asked for, or -1 to value the units at the day's NAV. */
    static Txn sell(Holding h, LocalDate d, String type, double units, double amount) throws Exception {
        double nav = nav(h.s, d);
        units = Math.min(round(units, 4), h.units());
        Txn t = new Txn(d, type, amount >= 0 && units < h.units() ? amount : round(units * nav, 2), units, nav);
        h.txns.add(t);
        return t;
    }

    /** A new folio number for an AMC, e.g. "4012345678/11". */
    String newFolio(JSONObject s) {
        return (s.optInt("amc") * 1000000000L + ThreadLocalRandom.current().nextInt(10000000, 99999999)) + "/"
                + ThreadLocalRandom.current().nextInt(10, 99);
    }

    static boolean sameFolio(String a, String b) {
        return a != null && b != null && (a.equals(b) || a.split("/")[0].trim().equals(b.split("/")[0].trim()));
    }

    Holding find(List<Inv> scope, String folio, Object sid) {
        for (Holding h : holdings)
            if (scope.contains(h.inv) && sameFolio(h.folio, folio) && (sid == null || String.valueOf(h.sid()).equals(String.valueOf(sid).trim())))
                return h;
        return null;
    }

    /** Annual internal rate of return of dated cash flows (Newton's method, then bisection). */
    static double xirr(List<LocalDate> dates, List<Double> flows) {
        if (dates.stream().distinct().count() < 2) return 0; // flows all on one day have no return to annualise
        LocalDate d0 = dates.get(0);
        for (LocalDate d : dates) if (d.isBefore(d0)) d0 = d;
        double[] t = new double[dates.size()];
        for (int i = 0; i < t.length; i++) t[i] = ChronoUnit.DAYS.between(d0, dates.get(i)) / 365.0;
        double r = 0.1;
        for (int k = 0; k < 60; k++) {
            double f = 0, df = 0;
            for (int i = 0; i < t.length; i++) {
                f += flows.get(i) / Math.pow(1 + r, t[i]);
                df -= t[i] * flows.get(i) / Math.pow(1 + r, t[i] + 1);
            }
            if (Math.abs(f) < 1e-7) return r;
            if (df == 0 || Double.isNaN(f)) break;
            double next = r - f / df;
            if (next <= -0.9999 || Double.isNaN(next) || Double.isInfinite(next)) break;
            if (Math.abs(next - r) < 1e-10) return next;
            r = next;
        }
        double lo = -0.9999, hi = 100;
        double flo = npv(t, flows, lo);
        for (int k = 0; k < 300; k++) {
            double mid = (lo + hi) / 2, fm = npv(t, flows, mid);
            if ((fm > 0) == (flo > 0)) {
                lo = mid;
                flo = fm;
            } else hi = mid;
        }
        return (lo + hi) / 2;
    }

    private static double npv(double[] t, List<Double> flows, double r) {
        double f = 0;
        for (int i = 0; i < t.length; i++) f += flows.get(i) / Math.pow(1 + r, t[i]);
        return f;
    }

    /** XIRR of holdings, as the back end writes it ("12.34%", or "0" when there is nothing to measure). */
    static String xirrText(List<Holding> list) throws Exception {
        List<LocalDate> dates = new ArrayList<>();
        List<Double> flows = new ArrayList<>();
        double value = 0;
        for (Holding h : list) {
            for (Txn t : h.txns) {
                dates.add(t.d);
                flows.add(t.in() ? -t.amount : t.amount);
            }
            value += h.units() * nav(h.s);
        }
        if (dates.isEmpty()) return "0";
        dates.add(today());
        flows.add(value);
        boolean hasIn = false, hasOut = false;
        for (double f : flows) {
            hasIn |= f < 0;
            hasOut |= f > 0;
        }
        if (!hasIn || !hasOut) return "0";
        return String.format(Locale.ENGLISH, "%.2f%%", xirr(dates, flows) * 100);
    }

    // ---- goals

    /** Future value, monthly, yearly and lump sum investment of a goal, in lakhs, or the reasons it cannot be worked out. */
    static JSONObject plan(JSONObject g) throws Exception {
        JSONArray err = new JSONArray();
        int type = g.optInt("gtp");
        double r = g.optDouble("C_RET_1", 12) / 100, inf = g.optDouble("C_INF_1", 0) / 100, fv;
        int years;
        if (type == 3) {
            int age = g.optInt("H_CURR_AGE_1"), ret = g.optInt("C_RET_AGE_1"), life = g.optInt("C_LIFE_EXP_1", 80);
            double spend = g.optDouble("C_MONTHLY_SPENDING_1", 0), post = g.optDouble("C_RET_POST_1", 0) / 100;
            years = ret - age;
            if (age <= 0) err.put("Current age is required.");
            if (years <= 0) err.put("Retirement age must be more than the current age.");
            if (life <= ret) err.put("Life expectancy must be more than the retirement age.");
            if (spend <= 0) err.put("Monthly spending is required.");
            double yearly = spend * 12 * Math.pow(1 + inf, Math.max(years, 0));
            int m = life - ret;
            fv = Math.abs(post - inf) < 1e-9 ? yearly * m
                    : yearly * (1 - Math.pow((1 + inf) / (1 + post), m)) / (post - inf) * (1 + post);
        } else {
            years = g.optInt("C_YEAR_1");
            double cost = g.optDouble("C_COST_1", 0);
            if (years <= 0) err.put("Years to goal must be at least 1.");
            if (cost <= 0) err.put("Cost of the goal is required.");
            fv = cost * 100000 * Math.pow(1 + inf, Math.max(years, 0));
        }
        if (err.length() > 0) return new JSONObject().put("errmsg", err);
        fv -= g.optDouble("C_SAVING_1", 0) * 100000 * Math.pow(1 + r, years);
        fv = Math.max(fv, 0);
        double i = r / 12, n = years * 12;
        double monthly = r == 0 ? fv / n : fv * i / (Math.pow(1 + i, n) - 1);
        double annual = r == 0 ? fv / years : fv * r / (Math.pow(1 + r, years) - 1);
        LocalDate start = LocalDate.parse(g.getString("start"), DMY);
        return new JSONObject().put("net_future_value", round(fv / 100000, 2))
                .put("monthly_invest", round(monthly / 100000, 5)).put("annual_invest", round(annual / 100000, 5))
                .put("lumpsum_invest", round(fv / Math.pow(1 + r, years) / 100000, 5))
                .put("start_date", date(start)).put("target_date", date(start.plusYears(years))).put("years", years);
    }
}
