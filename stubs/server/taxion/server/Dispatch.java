// Stand-in replacement server for the Taxion backend and the map services, written for this project (not the real server).
// Dispatch: the ride endpoints, and the dispatch centre and the drivers played by the server itself (there is none to call).
// A new ride goes A -> S (nearest free taxi offered) -> T (accepted, driving to the pickup) -> P (passenger on board,
// driving to the destination) -> ZP (PayPal) or ZA (rate) -> Z; N when no taxi is free, C when cancelled, ZR while the
// central reviews the price. Rides are advanced lazily on every request (tick), with step times scaled by the speed factor.
package taxion.server;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds every ride, message and taxi in static lists shared by all requests, so the whole
 * simulation is process-wide state; call answers the app's endpoints and tick moves time forward,
 * and forceStatus and driverMessage let an operator step in, each acting on the same lists.
 */
final class Dispatch {

    /**
     * A fleet car; rideId is 0 while the taxi is free, otherwise the id of the ride holding it,
     * and since ride ids start at 1001 no ride ever has id 0.
     */
    static final class Taxi {
        String titulo, plate, brand, model, driver, phone, coop, coopPhone;
        double homeLat, homeLng;
        int index, rideId;

        String photo() {
            return "drivers/" + titulo + ".jpg";
        }
    }

    /**
     * One passenger request; since is when the current status began, legStart when the current
     * driving leg (to the pickup or to the destination) began, and arrivedAt when the taxi reached
     * the pickup, all in epoch milliseconds.
     */
    static final class Ride {
        int id, userId, rating;
        /**
         * req keeps the app's request map as sent, and the s helper reads address, payment and
         * company fields from it long after the ride was created.
         */
        String key, status = "A", prog = "N", price = "", payAuth;
        Map<String, Object> req;
        long created, since, prevAt, legStart, arrivedAt;
        double lat, lng, destLat, destLng, startLat, startLng;
        Taxi taxi;
        boolean arrived, rated, removed;
    }

    /**
     * A chat line on a ride; origin 1 marks the passenger's messages and 2 the driver's, as the
     * callers of add use them.
     */
    static final class Message {
        long id, time;
        int rideId, origin;
        String text;
    }

    /**
     * A driver answer waiting to be posted: tick turns it into a Message once due has passed.
     */
    static final class Reply {
        long due;
        int rideId;
        String text;
    }

    // step times in seconds at speed factor 1
    static final double ASSIGN = 3, ACCEPT = 4, APPROACH = 20, BOARD = 20, TRIP = 30, REVIEW = 10, REPLY = 2;

    static final List<Taxi> fleet = new ArrayList<>();
    static final List<Ride> rides = new ArrayList<>();
    static final List<Message> messages = new ArrayList<>();
    static final List<Reply> replies = new ArrayList<>();
    // ride and message ids keep growing across resets, so a client never mixes an old ride or message with a new one
    static int nextRideId = 1001;
    static long nextMessageId = 1;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final List<String> ACTIVE = Arrays.asList("A", "B", "S", "T", "P", "N", "ZP", "ZR");
    // finished, cancelled by the passenger, cancelled by the centre
    private static final List<String> ENDED = Arrays.asList("Z", "C", "Q");

    private Dispatch() {
    }

    /**
     * Clears all rides, messages and pending replies but keeps the id counters; each fleet row is
     * ten strings in fixed order, the last two the stand latitude and longitude, and a non-numeric
     * coordinate throws NumberFormatException.
     */
    static void reset(List<String[]> fleetRows) {
        rides.clear();
        messages.clear();
        replies.clear();
        fleet.clear();
        for (String[] f : fleetRows) {
            Taxi t = new Taxi();
            t.titulo = f[0];
            t.plate = f[1];
            t.brand = f[2];
            t.model = f[3];
            t.driver = f[4];
            t.phone = f[5];
            t.coop = f[6];
            t.coopPhone = f[7];
            t.homeLat = Double.parseDouble(f[8]);
            t.homeLng = Double.parseDouble(f[9]);
            // The fleet position becomes the taxi's index, which spreads the free taxis' drift
            // around their stands.
            t.index = fleet.size();
            fleet.add(t);
        }
    }

    /**
     * Answers one endpoint for a signed-in user u (null when the session is gone) at time now,
     * giving a Json map or list, or null for a method name not handled here.
     */
    static Object call(String method, Map<String, Object> req, TaxionServer.User u, long now) {
        switch (method) {
            case "getTaxiPost": return getTaxiPost(req, u, now);
            case "getInfoDispatch": {
                if (u == null)
                    return Json.obj("errorNumber", -1, "erro", "Sessão expirada");
                Ride r = owned(req, "sCorridaID", u);
                if (r == null)
                    return Json.obj("errorNumber", 2, "erro", "Corrida não encontrada");
                return rideInfo(r, msgId(req), false, now);
            }
            case "getInfoLastDispatch": {
                if (u == null)
                    return Json.obj("errorNumber", -1, "erro", "Sessão expirada");
                // Keeps the last match in list order, which is the newest ride, whatever its
                // status, as long as it is not removed.
                Ride last = null;
                for (Ride r : rides)
                    if (r.userId == u.id && !r.removed)
                        last = r;
                if (last == null)
                    return Json.obj("errorNumber", 2, "erro", "Corrida não encontrada");
                return rideInfo(last, msgId(req), true, now);
            }
            case "getLastOS": {
                if (u == null)
                    return Json.obj("C", -1, "D", "Sessão expirada", "V", "");
                Ride r = current(u);
                if (r == null)
                    return Json.obj("C", 2, "D", "Nenhuma corrida em andamento", "V", "");
                return Json.obj("C", 1, "D", "", "V", String.valueOf(r.id));
            }
            case "getLastCorrida": {
                List<Object> list = new ArrayList<>();
                // Walks from the newest ride back, stopping at 20 entries; a null user makes the
                // loop condition false at once, so the answer is an empty list.
                for (int k = rides.size() - 1; u != null && k >= 0 && list.size() < 20; k--) {
                    Ride r = rides.get(k);
                    if (r.userId != u.id || r.removed)
                        continue;
                    list.add(Json.obj("errorNumber", "1", "corridaId", String.valueOf(r.id),
                            "address", s(r, "sAddress"), "addressNumber", s(r, "sAddress_Number"),
                            "neighborhood", s(r, "sNeighborhood"), "city", s(r, "sCity"), "reference", s(r, "sAddress_Reference"),
                            "solicityDate", date(r.created), "previsionDate", date(r.prevAt), "erro", "", "prog", r.prog,
                            "rating", r.rating, "formapgto", s(r, "sPayment"), "destiny", s(r, "sDestiny"),
                            "flgStatus", r.status, "lat", coord(r.lat), "lng", coord(r.lng)));
                }
                return list;
            }
            case "setCancelDispatch": {
                if (u == null)
                    return Json.obj("C", -1, "D", "Sessão expirada");
                Ride r = owned(req, "sCorridaID", u);
                if (r == null)
                    return Json.obj("C", 0, "D", "Corrida não encontrada");
                // C is in this list, so cancelling an already cancelled ride succeeds again and
                // restarts its since time.
                if (!Arrays.asList("A", "B", "S", "T", "N", "C").contains(r.status))
                    return Json.obj("C", 0, "D", "Esta corrida não pode mais ser cancelada");
                // The taxi is released before the status change so it can be offered to other
                // rides at once.
                release(r);
                set(r, "C", now);
                return Json.obj("C", 1, "D", "Corrida cancelada");
            }
            case "setDispatchTripulado": {
                if (u == null)
                    return Json.obj("C", -1, "D", "Sessão expirada", "V", "");
                Ride r = owned(req, "sCorridaID", u);
                if (r == null || !(r.status.equals("T") || r.status.equals("P")))
                    return Json.obj("C", 0, "D", "O táxi ainda não está a caminho", "V", "");
                // Confirming boarding while the driver is still on the way skips the rest of the
                // approach and boarding wait; for a ride already in P only the id is returned.
                if (r.status.equals("T"))
                    startTrip(r, now);
                return Json.obj("C", 1, "D", "", "V", String.valueOf(r.id));
            }
            case "setDispatchStatusRenew": {
                if (u == null)
                    return Json.obj("C", -1, "D", "Sessão expirada", "V", "");
                Ride r = owned(req, "sCorridaID", u);
                if (r == null || !(r.status.equals("N") || r.status.equals("A")))
                    return Json.obj("C", 0, "D", "Não foi possível renovar a busca", "V", "");
                // Renewing from N goes back to A with since set to now, so the next taxi search
                // runs ASSIGN seconds later; a ride still in A just gets its id back.
                if (r.status.equals("N"))
                    set(r, "A", now);
                return Json.obj("C", 1, "D", "", "V", String.valueOf(r.id));
            }
            case "setRemoveDispatch": {
                // Any ride id is accepted here without a session check; only rides in an ACTIVE
                // status are refused.
                Ride r = ride(TaxionServer.parseIntOr(Json.str(req, "sCorridaID"), -1));
                if (r == null)
                    return Json.obj("C", 0, "D", "Corrida não encontrada");
                if (ACTIVE.contains(r.status))
                    return Json.obj("C", 0, "D", "Corrida em andamento");
                r.removed = true;
                return Json.obj("C", 1, "D", "Corrida removida do histórico");
            }
            case "getListBusinessName": {
                // An empty filter matches every company; a filter matching none gives a single
                // placeholder entry with code "0".
                String filter = Json.str(req, "sFilter").toLowerCase();
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, String> c : TaxionServer.companies.entrySet())
                    if (c.getValue().toLowerCase().contains(filter) || c.getKey().toLowerCase().contains(filter))
                        list.add(Json.obj("C", c.getKey(), "F", c.getValue()));
                if (list.isEmpty())
                    list.add(Json.obj("C", "0", "F", "Nenhuma empresa encontrada"));
                return list;
            }
            case "getBusinessName": {
                String name = TaxionServer.companies.get(Json.str(req, "sCode").trim());
                return Json.obj("C", name != null ? 1 : 0, "F", name != null ? name : "Empresa não encontrada");
            }
            case "getVtrsPerimeter": {
                List<Object> list = new ArrayList<>();
                double[] p = latLng(Json.str(req, "sLat"), Json.str(req, "sLng"));
                for (Taxi t : fleet) {
                    double[] q = position(t, now);
                    // A missing or zero pickup leaves p null and the list empty; coordinates go
                    // out with a decimal comma, and Status is S for a taxi holding a ride.
                    if (p != null && km(p[0], p[1], q[0], q[1]) <= TaxionServer.configDouble("radiusKm"))
                        list.add(Json.obj("CodTit", t.titulo, "Lat", coord(q[0]).replace('.', ','),
                                "Lng", coord(q[1]).replace('.', ','), "Status", t.rideId != 0 ? "S" : "N"));
                }
                return list;
            }
            case "setDispatchMessage": {
                if (u == null)
                    return Json.obj("C", -1, "D", "Sessão expirada", "M", new ArrayList<>());
                Ride r = owned(req, "sCorridaID", u);
                if (r == null || ENDED.contains(r.status))
                    return Json.obj("C", 0, "D", "Não é possível enviar mensagens nesta corrida", "M", new ArrayList<>());
                String text = Json.str(req, "sMessage");
                // The same text from the passenger on the same ride within 30 seconds is not
                // stored again, but the answer still lists the messages.
                boolean repeated = false;
                for (Message m : messages)
                    if (m.rideId == r.id && m.origin == 1 && m.text.equals(text) && now - m.time < 30000)
                        repeated = true;
                if (!repeated) {
                    add(r.id, text, 1, now);
                    // Only a ride with a taxi in S, T or P gets an automatic driver reply, signed
                    // with the driver's first name and due REPLY seconds later.
                    if (r.taxi != null && Arrays.asList("S", "T", "P").contains(r.status)) {
                        Reply reply = new Reply();
                        reply.rideId = r.id;
                        reply.due = now + ms(REPLY);
                        reply.text = "Ok, mensagem recebida. " + r.taxi.driver.split(" ")[0];
                        replies.add(reply);
                    }
                }
                return Json.obj("C", 1, "D", "", "M", messages(r, msgId(req)));
            }
            case "SetAvaliacao": {
                if (u == null)
                    return Json.obj("C", -1, "D", "Sessão expirada");
                Ride r = owned(req, "CorridaID", u);
                if (r == null)
                    return Json.obj("C", 0, "D", "Corrida não encontrada");
                if (r.rated)
                    return Json.obj("C", 0, "D", "Corrida já avaliada");
                if (!Arrays.asList("ZA", "Z", "ZP", "ZR").contains(r.status))
                    return Json.obj("C", 0, "D", "A corrida ainda não terminou");
                double stars = 0;
                try {
                    // A decimal comma is accepted; for example "4,6" parses to 4.6, rounds to 5,
                    // and "7" is clamped to 5, while text that is not a number leaves 0 stars.
                    stars = Double.parseDouble(Json.str(req, "Pontuacao").replace(',', '.'));
                } catch (NumberFormatException e) {
                    // no stars
                }
                r.rating = (int) Math.max(0, Math.min(5, Math.round(stars)));
                r.rated = true;
                // Only ZA moves to Z on rating; a ride rated while still in ZP or ZR keeps that
                // status until payment settles.
                if (r.status.equals("ZA"))
                    set(r, "Z", now);
                return Json.obj("C", 1, "D", "Sucesso");
            }
            case "setPayment": {
                if (u == null)
                    return Json.obj("C", -1, "D", "Sessão expirada");
                Ride r = owned(req, "sCorridaID", u);
                String type = Json.str(req, "sType");
                // A PayPal payment is taken only while the ride waits for it in ZP; the
                // authentication is kept and the ride moves on to ZA.
                if (r != null && type.equals("PP") && r.status.equals("ZP")) {
                    r.payAuth = Json.str(req, "sAuthentication");
                    set(r, "ZA", now);
                    return Json.obj("C", 1, "D", "");
                }
                // Sending the same PayPal authentication again after it was taken answers success
                // without changing anything.
                if (r != null && type.equals("PP") && r.payAuth != null && r.payAuth.equals(Json.str(req, "sAuthentication")))
                    return Json.obj("C", 1, "D", "");
                // Asking for a price review from ZP starts the REVIEW timer; asking again while in
                // ZR succeeds without restarting it.
                if (r != null && type.equals("ZR") && (r.status.equals("ZP") || r.status.equals("ZR"))) {
                    if (r.status.equals("ZP"))
                        set(r, "ZR", now);
                    return Json.obj("C", 1, "D", "");
                }
                return Json.obj("C", 0, "D", "Pagamento não permitido para esta corrida");
            }
            default:
                return null;
        }
    }

    /**
     * Validates the request, then creates a ride in status A; the taxi search itself happens
     * later, in advance.
     */
    private static Object getTaxiPost(Map<String, Object> req, TaxionServer.User u, long now) {
        if (u == null)
            return taxiAnswer(-1, "", "Sessão expirada, entre novamente");
        // The key joins user, requested date, pickup and request time, so a repeated identical
        // request gets the earlier ride's id back, whatever that ride's status now is.
        String key = u.id + "|" + Json.str(req, "sQTRsolic") + "|" + Json.str(req, "sDatePrev") + "|"
                + Json.str(req, "sLat") + "|" + Json.str(req, "sLng");
        for (Ride r : rides)
            if (r.key.equals(key))
                return taxiAnswer(1, String.valueOf(r.id), "");
        String pay = Json.str(req, "sPayment");
        String company = Json.str(req, "sCompanyID").trim();
        if (pay.isEmpty())
            return taxiAnswer(30, "", "Escolha a forma de pagamento");
        if (!company.isEmpty() && !TaxionServer.companies.containsKey(company))
            return taxiAnswer(30, "", "Empresa não encontrada");
        // Payment types V, VA, E and R need a company code, and E and R also a voucher number and
        // password.
        if (Arrays.asList("V", "VA", "E", "R").contains(pay) && company.isEmpty())
            return taxiAnswer(30, "", "Informe o código da empresa");
        if ((pay.equals("E") || pay.equals("R")) && (Json.str(req, "sVoucher").isEmpty() || Json.str(req, "sPwsETicket").isEmpty()))
            return taxiAnswer(30, "", "Informe o número e a senha do voucher");
        double[] pickup = latLng(Json.str(req, "sLat"), Json.str(req, "sLng"));
        if (pickup == null)
            return taxiAnswer(30, "", "Endereço de embarque sem localização");
        // A scheduled ride still waiting for its time does not block a new request; any other
        // ACTIVE ride of the user does.
        for (Ride r : rides)
            if (r.userId == u.id && !r.removed && ACTIVE.contains(r.status) && !waiting(r, now))
                return taxiAnswer(30, "", "Você já possui uma corrida em andamento");

        Ride r = new Ride();
        r.id = nextRideId++;
        r.userId = u.id;
        r.key = key;
        r.req = req;
        r.created = now;
        r.since = now;
        // A missing or unreadable date falls back to now, which makes the ride immediate.
        r.prevAt = parseDate(Json.str(req, "sDatePrev"), now);
        // The ride counts as scheduled (prog S) only when its date is more than five minutes
        // ahead; a date four minutes ahead is treated as now.
        r.prog = r.prevAt > now + 5 * 60000 ? "S" : "N";
        r.lat = pickup[0];
        r.lng = pickup[1];
        double[] dest = latLng(Json.str(req, "slatDestiny"), Json.str(req, "slngDestiny"));
        // The destination text is geocoded only when no destination coordinates came; a failed
        // lookup is logged and the default offset below is used.
        if (dest == null && !Json.str(req, "sDestiny").trim().isEmpty()) {
            try {
                dest = GeoServices.geocode(Json.str(req, "sDestiny"));
            } catch (RuntimeException e) {
                System.out.println("[taxion] geocode failed: " + e);
            }
        }
        if (dest == null)
            dest = new double[]{r.lat + 0.02, r.lng + 0.02}; // about 3 km away
        r.destLat = dest[0];
        r.destLng = dest[1];
        rides.add(r);
        System.out.println("[taxion] ride " + r.id + " created (" + (r.prog.equals("S") ? "scheduled " + date(r.prevAt) : "now") + ")");
        return taxiAnswer(1, String.valueOf(r.id), "");
    }

    /**
     * The app reads the same message from D, D1 or D2, so all three carry it.
     */
    private static Object taxiAnswer(int code, String v, String d) {
        return Json.obj("C", code, "V", v, "D", d, "D1", d, "D2", d);
    }

    // ------------------------------------------------------------------ the simulation

    static void tick(long now) {
        // Every ride is advanced each tick, ended ones included; advance returns at once for any
        // status it has no timer for.
        for (Ride r : rides)
            advance(r, now);
        for (Iterator<Reply> it = replies.iterator(); it.hasNext(); ) {
            Reply reply = it.next();
            if (reply.due <= now) {
                it.remove();
                Ride r = ride(reply.rideId);
                // A reply is stored with its due time, not now, and dropped if its ride is gone or
                // has ended meanwhile.
                if (r != null && !ENDED.contains(r.status))
                    add(r.id, reply.text, 2, reply.due);
            }
        }
    }

    /**
     * Runs as many steps as are due by now, timing each one from the previous step's due time
     * rather than from now, so a late tick lands in the same state as regular ones. With speed
     * factor 1, a ride created at 0 and ticked first at 30 s goes A to S at 3 s, S to T at 7 s,
     * arrives at 27 s, and stops because boarding is due at 47 s.
     */
    private static void advance(Ride r, long now) {
        while (true) {
            long due;
            switch (r.status) {
                case "A":
                    // A scheduled ride is searched for ASSIGN seconds after its date, an immediate
                    // one ASSIGN seconds after it entered A.
                    due = Math.max(r.since, r.prog.equals("S") ? r.prevAt : 0) + ms(ASSIGN);
                    if (now < due)
                        return;
                    Taxi t = nearestFree(r.lat, r.lng, due, TaxionServer.configDouble("radiusKm"));
                    // With no free taxi in range the ride stops in N; it only searches again after
                    // a renew puts it back to A.
                    if (t == null) {
                        set(r, "N", due);
                        return;
                    }
                    assign(r, t, due);
                    set(r, "S", due);
                    break;
                case "S":
                    due = r.since + ms(ACCEPT);
                    if (now < due)
                        return;
                    r.legStart = due;
                    set(r, "T", due);
                    break;
                case "T":
                    if (!r.arrived) {
                        due = r.legStart + ms(APPROACH);
                        if (now < due)
                            return;
                        r.arrived = true;
                        r.arrivedAt = due;
                        add(r.id, "Cheguei ao local de embarque. Estou aguardando.", 2, due);
                        // The break goes round the loop again, so the boarding wait is checked in
                        // the same call.
                        break;
                    }
                    due = r.arrivedAt + ms(BOARD);
                    if (now < due)
                        return;
                    startTrip(r, due);
                    break;
                case "P":
                    due = r.legStart + ms(TRIP);
                    if (now < due)
                        return;
                    finishTrip(r, due);
                    // After the trip the loop ends, since the payment statuses only move on
                    // through requests.
                    return;
                case "ZR":
                    due = r.since + ms(REVIEW);
                    if (now < due)
                        return;
                    set(r, "ZP", due);
                    // The review leaves the price as it was and posts it to the chat in the
                    // driver's name.
                    add(r.id, "Valor revisado pela central: R$ " + r.price, 2, due);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The taxi's position at assignment becomes the start of its approach leg, and the taxi is
     * marked busy with this ride.
     */
    private static void assign(Ride r, Taxi t, long at) {
        double[] p = position(t, at);
        r.taxi = t;
        r.startLat = p[0];
        r.startLng = p[1];
        r.arrived = false;
        t.rideId = r.id;
    }

    private static void startTrip(Ride r, long at) {
        // arrived is set too, so a trip started early from T, before the taxi got there, is still
        // treated as past the pickup.
        r.arrived = true;
        r.legStart = at;
        set(r, "P", at);
    }

    /**
     * The taxi's stand moves to the destination, so once free it drifts there; it is released
     * before the status change, which picks ZP for PayPal (PP) rides and ZA for all others.
     */
    private static void finishTrip(Ride r, long at) {
        r.price = price(r);
        if (r.taxi != null) {
            r.taxi.homeLat = r.destLat;
            r.taxi.homeLng = r.destLng;
        }
        release(r);
        set(r, s(r, "sPayment").equals("PP") ? "ZP" : "ZA", at);
    }

    private static void release(Ride r) {
        // The taxi is freed only while it still holds this ride, so an old ride never frees a taxi
        // that has moved on to another.
        if (r.taxi != null && r.taxi.rideId == r.id)
            r.taxi.rideId = 0;
    }

    private static void set(Ride r, String status, long at) {
        // Going back to A drops the taxi altogether so the next search starts from scratch.
        if (status.equals("A")) {
            release(r);
            r.taxi = null;
            r.arrived = false;
        }
        r.status = status;
        r.since = at;
        System.out.println("[taxion] ride " + r.id + " -> " + status);
    }

    /** Operator: puts a ride in any status, with what that status needs (a taxi, a price). */
    static boolean forceStatus(int id, String status, long now) {
        // Pending steps are applied first, so the forced status is not overwritten by steps that
        // were already due.
        tick(now);
        Ride r = ride(id);
        if (r == null)
            return false;
        if (Arrays.asList("S", "T", "P").contains(status) && r.taxi == null) {
            // The search here has no distance limit, and with no free taxi at all the first fleet
            // taxi is taken even if busy.
            Taxi t = nearestFree(r.lat, r.lng, now, Double.MAX_VALUE);
            if (t == null)
                t = fleet.get(0);
            assign(r, t, now);
        }
        switch (status) {
            case "T":
                r.legStart = now;
                r.arrived = false;
                set(r, "T", now);
                break;
            case "P":
                startTrip(r, now);
                break;
            case "ZP":
            case "ZA":
            case "ZR":
                // A ride still running is finished first, which prices it and frees the taxi;
                // finishTrip's own status is then replaced by the one asked for.
                if (ACTIVE.contains(r.status) && !r.status.startsWith("Z"))
                    finishTrip(r, now);
                // A ride forced to the end that never got a price, such as one never started, is
                // priced here.
                if (r.price.isEmpty())
                    r.price = price(r);
                set(r, status, now);
                break;
            default:
                // Every other status frees the taxi, except S, which keeps the taxi just assigned.
                if (!status.equals("S"))
                    release(r);
                set(r, status, now);
        }
        return true;
    }

    /**
     * Posts text as the driver (origin 2) on any ride, whatever its status.
     */
    static boolean driverMessage(int id, String text, long now) {
        Ride r = ride(id);
        if (r == null)
            return false;
        add(id, text, 2, now);
        return true;
    }

    /** The fare: formulaKM 2 = bandeirada + km x valorKm with floor valorMin, else km x valorKm; less soffType percent. */
    private static String price(Ride r) {
        // The straight-line distance times 1.3 stands for road length. For example, with 3 km
        // straight, valorKm 2, formulaKM 2, bandeirada 5, valorMin 10 and soffType 10: 3.9 km
        // gives 7.8, plus 5 is 12.8, above the floor, and less 10 percent is 11.52, sent as
        // "11,52".
        double km = km(r.lat, r.lng, r.destLat, r.destLng) * 1.3;
        double v = km * TaxionServer.configDouble("valorKm");
        if (TaxionServer.configDouble("formulaKM") == 2)
            v = Math.max(TaxionServer.configDouble("valorMin"), TaxionServer.configDouble("bandeirada") + v);
        // A missing or non-numeric soffType counts as no discount.
        v = v * (100 - TaxionServer.parseIntOr(s(r, "soffType"), 0)) / 100;
        return String.format(Locale.ROOT, "%.2f", v).replace('.', ',');
    }

    private static Taxi nearestFree(double lat, double lng, long at, double radiusKm) {
        Taxi best = null;
        // Starting from the radius keeps only taxis within it; with <= a later taxi at exactly the
        // same distance replaces an earlier one.
        double bestKm = radiusKm;
        for (Taxi t : fleet) {
            double[] p = position(t, at);
            double d = km(lat, lng, p[0], p[1]);
            if (t.rideId == 0 && d <= bestKm) {
                best = t;
                bestKm = d;
            }
        }
        return best;
    }

    /** Where a taxi is: driving its ride, or drifting slowly around its stand when free. */
    static double[] position(Taxi t, long now) {
        Ride r = t.rideId != 0 ? ride(t.rideId) : null;
        // In T the taxi moves in a straight line from where it was assigned to the pickup over
        // APPROACH seconds; f is capped at 1, so while waiting for boarding it stays at the
        // pickup.
        if (r != null && r.status.equals("T")) {
            double f = Math.min(1, (now - r.legStart) / (double) ms(APPROACH));
            return new double[]{r.startLat + (r.lat - r.startLat) * f, r.startLng + (r.lng - r.startLng) * f};
        }
        // In P it moves from the pickup to the destination over TRIP seconds.
        if (r != null && r.status.equals("P")) {
            double f = Math.min(1, (now - r.legStart) / (double) ms(TRIP));
            return new double[]{r.lat + (r.destLat - r.lat) * f, r.lng + (r.destLng - r.lng) * f};
        }
        // Any other status with the ride still held, such as S, shows the taxi where it was
        // assigned.
        if (r != null)
            return new double[]{r.startLat, r.startLng};
        // A free taxi circles its stand at 0.001 degrees, one turn every 180 seconds, each fleet
        // index offset by a sixth of a turn, so taxis with neighbouring indices are not in step.
        double a = 2 * Math.PI * ((now / 1000.0) / 180 + t.index / 6.0);
        return new double[]{t.homeLat + 0.001 * Math.sin(a), t.homeLng + 0.001 * Math.cos(a)};
    }

    // ------------------------------------------------------------------ answers

    private static Object rideInfo(Ride r, long sinceMessage, boolean withId, long now) {
        Taxi t = r.taxi;
        // The taxi counts as live only while it still holds this ride; once released, the answer
        // gives no taxi position ("0") and an empty time.
        boolean live = t != null && t.rideId == r.id;
        double[] p = live ? position(t, now) : null;
        String time = "";
        if (live && r.status.equals("T"))
            time = r.arrived ? "Chegou" : minutes(km(p[0], p[1], r.lat, r.lng));
        else if (live && r.status.equals("P"))
            time = minutes(km(p[0], p[1], r.destLat, r.destLng));
        TaxionServer.User u = TaxionServer.user(r.userId);
        Map<String, Object> o = Json.obj(
                "errorNumber", "1", "erro", "",
                "numCham", String.valueOf(700000 + r.id),
                "businessName", TaxionServer.companies.getOrDefault(s(r, "sCompanyID").trim(), ""),
                "coopName", t != null ? t.coop : "", "coopPhone", t != null ? t.coopPhone : "",
                "passenger", s(r, "sPassenger"), "userName", u != null ? u.name : "",
                "cellphone", s(r, "sCellphone"), "phone_1", s(r, "sPhone_1"), "phone_2", s(r, "sPhone_2"),
                "address", s(r, "sAddress"), "addressNumber", s(r, "sAddress_Number"),
                "addressComplement", s(r, "sAddress_Complement"), "neighborhood", s(r, "sNeighborhood"),
                "city", s(r, "sCity"), "state", s(r, "sState"), "reference", s(r, "sAddress_Reference"),
                "lat", coord(r.lat), "lng", coord(r.lng),
                "voucher", s(r, "sVoucher"), "payment", s(r, "sPayment"), "cc", "", "registration", "",
                "formapgto", s(r, "sPayment"),
                "flgStatus", r.status, "prog", r.prog, "previsionDate", date(r.prevAt), "solicityDate", date(r.created),
                "time", time, "pA", "",
                "titulo", t != null ? t.titulo : "", "driversName", t != null ? t.driver : "",
                "m_phone_1", t != null ? t.phone : "", "driverProfile", t != null ? t.photo() : null,
                "price", r.price, "destiny", s(r, "sDestiny"),
                "dataGPS", date(live ? now : r.since),
                "latVtr", p != null ? coord(p[0]) : "0", "lngVtr", p != null ? coord(p[1]) : "0",
                "corridaMensagemList", messages(r, sinceMessage),
                "carInfo", Json.obj("marca", t != null ? t.brand : "", "modelo", t != null ? t.model : "",
                        "placa", t != null ? t.plate : ""));
        if (withId) {
            o.put("corridaId", String.valueOf(r.id));
            o.put("placa", t != null ? t.plate : "");
        }
        return o;
    }

    /**
     * Gives the ride's messages with an id above sinceMessage, so the app passes the last id it
     * has; 0 gives every message.
     */
    private static List<Object> messages(Ride r, long sinceMessage) {
        List<Object> list = new ArrayList<>();
        for (Message m : messages)
            if (m.rideId == r.id && m.id > sinceMessage)
                list.add(Json.obj("_mi", m.id, "_ci", (long) m.rideId, "_m", m.text, "_dh", date(m.time), "_mo", m.origin));
        return list;
    }

    /**
     * Message ids come from one counter for all rides, so they rise across rides and across
     * resets.
     */
    private static void add(int rideId, String text, int origin, long at) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.rideId = rideId;
        m.text = text;
        m.origin = origin;
        m.time = at;
        messages.add(m);
    }

    // ------------------------------------------------------------------ helpers

    /** The user's ride in progress: the latest one not finished (Z), cancelled (C, Q) or removed from the history. */
    static Ride current(TaxionServer.User u) {
        Ride cur = null;
        // The last match wins, so this is the newest unended ride, which includes rides waiting in
        // ZA, ZP or ZR.
        for (Ride r : rides)
            if (r.userId == u.id && !r.removed && !ENDED.contains(r.status))
                cur = r;
        return cur;
    }

    /** A scheduled ride whose time has not come yet. */
    private static boolean waiting(Ride r, long now) {
        // Only a scheduled ride still in A before its date counts; once the date passes it blocks
        // new requests like any other.
        return r.prog.equals("S") && r.status.equals("A") && now < r.prevAt;
    }

    /**
     * True only for the photo path of a taxi in the current fleet.
     */
    static boolean hasPhoto(String path) {
        for (Taxi t : fleet)
            if (t.photo().equals(path))
                return true;
        return false;
    }

    private static Ride ride(int id) {
        for (Ride r : rides)
            if (r.id == id)
                return r;
        return null;
    }

    /** The ride named in the request field, if it belongs to that user. */
    private static Ride owned(Map<String, Object> req, String field, TaxionServer.User u) {
        // A missing or non-numeric field becomes -1, which matches no ride.
        Ride r = ride(TaxionServer.parseIntOr(Json.str(req, field), -1));
        return r != null && r.userId == u.id ? r : null;
    }

    /**
     * A missing or non-numeric message id counts as 0, which lists all messages.
     */
    private static long msgId(Map<String, Object> req) {
        try {
            return Long.parseLong(Json.str(req, "sMensagemId"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String s(Ride r, String key) {
        return Json.str(r.req, key);
    }

    /**
     * Scales a step time by the speed factor and truncates; with factor 0.5, APPROACH of 20 s
     * becomes 10000 ms.
     */
    private static long ms(double seconds) {
        return (long) (seconds * 1000 * TaxionServer.speedFactor);
    }

    /**
     * Formats with the server's default time zone, as parseDate reads it back.
     */
    static String date(long millis) {
        return DATE.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    private static long parseDate(String s, long or) {
        try {
            return LocalDateTime.parse(s.trim(), DATE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return or;
        }
    }

    /** Coordinates as the app sends them, with a decimal comma or a dot; null when absent or not numbers. */
    static double[] latLng(String lat, String lng) {
        try {
            // Both "-23,5" and "-23.5" parse; a pair of zeros counts as no location and gives
            // null.
            double a = Double.parseDouble(lat.trim().replace(',', '.'));
            double b = Double.parseDouble(lng.trim().replace(',', '.'));
            return a == 0 && b == 0 ? null : new double[]{a, b};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String coord(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }

    /** Driving time at 30 km/h on roads about 1.3 times the straight line. */
    private static String minutes(double km) {
        // At least one minute, rounded up: 2 km becomes 2.6 road km, 5.2 minutes, shown as "6
        // min".
        return Math.max(1, (int) Math.ceil(km * 1.3 / 30 * 60)) + " min";
    }

    /**
     * Great-circle distance in kilometres by the haversine formula with an Earth radius of 6371
     * km.
     */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
