package com.mirinix.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web pages that the app shows (plain German HTML with the cim:/// callbacks that the app
 * handles, see web/CallbackHelper) and the placeholder images of stubs/data/images.
 */
class PageEndpoints implements StandInServer.Endpoints {

    private static final Pattern OFFER = Pattern.compile("/offers/(\\d+)\\.html");
    private static final Pattern COUPON = Pattern.compile("/coupons/(\\d+)\\.html");
    private static final Pattern CAMPAIGN = Pattern.compile("/campaigns/(\\d+)\\.html");
    private static final Pattern IMAGE = Pattern.compile("/images/([a-z0-9_]+\\.png)");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @Override
    public void register(StandInServer server) {
        server.on("/mobile/support", exchange -> {
            JsonObject texts = pages(server).getAsJsonObject("support");
            String m = exchange.param("m");
            String brand = exchange.param("brand");
            StringBuilder body = paragraphs(texts);
            for (JsonElement element : texts.getAsJsonArray("faq")) {
                JsonObject faq = element.getAsJsonObject();
                body.append("<h2>").append(esc(faq.get("q").getAsString())).append("</h2><p>")
                        .append(esc(faq.get("a").getAsString())).append("</p>");
            }
            String subject = "Feedback Wunderkauf (" + (m == null ? "?" : m) + ", " + (brand == null ? "?" : brand) + ")";
            body.append(link("mailto:" + texts.get("mail").getAsString() + "?subject=" + encode(subject),
                    "E-Mail an " + texts.get("mail").getAsString()));
            body.append("<p><small>Gerät: ").append(esc(m == null ? "unbekannt" : m)).append(", App: ")
                    .append(esc(brand == null ? "unbekannt" : brand)).append("</small></p>");
            body.append(link("cim:///reload", "Neu laden"));
            exchange.html(page(texts.get("title").getAsString(), body));
        });

        server.on("/impressum.html", exchange -> {
            JsonObject texts = pages(server).getAsJsonObject("impressum");
            exchange.html(page(texts.get("title").getAsString(), paragraphs(texts).append(link("cim:///reload", "Neu laden"))));
        });

        server.on("/user_management/ab_tests", exchange -> {
            JsonObject texts = pages(server).getAsJsonObject("ab_tests");
            String uuid = uuid(exchange);
            StringBuilder body = new StringBuilder();
            if (uuid == null) {
                body.append("<p>Keine Nutzerkennung gefunden: ohne sie gibt es keine Testgruppen.</p>");
            } else {
                body.append("<p>Nutzerkennung: ").append(esc(uuid)).append("</p><table>");
                body.append("<tr><th>Test</th><th>Gruppe</th></tr>");
                for (JsonElement element : texts.getAsJsonArray("tests")) {
                    JsonObject test = element.getAsJsonObject();
                    String name = test.get("name").getAsString();
                    int variants = test.getAsJsonArray("variants").size();
                    String variant = test.getAsJsonArray("variants").get(Math.floorMod((uuid + ":" + name).hashCode(), variants)).getAsString();
                    body.append("<tr><td>").append(esc(name)).append("</td><td>").append(esc(variant)).append("</td></tr>");
                }
                body.append("</table>");
            }
            body.append(link("cim:///reload", "Neu laden"));
            exchange.html(page(texts.get("title").getAsString(), body));
        });

        server.on("/offers/", exchange -> {
            Catalog catalog = new Catalog(server, exchange);
            Integer offerId = match(OFFER, exchange);
            JsonObject offer = offerId == null ? null : Catalog.byId(catalog.offers, offerId);
            if (offer == null) {
                notFound(exchange, "Dieses Angebot gibt es nicht (mehr).");
                return;
            }
            int id = Catalog.id(offer);
            String title = offer.get("title").getAsString();
            String shop = Catalog.byId(catalog.shops, offer.get("shop").getAsLong()).get("name").getAsString();
            String price = price(offer.get("price").getAsInt());
            StringBuilder body = new StringBuilder();
            body.append("<img src=\"").append(esc(catalog.url(offer.get("image").getAsString()))).append("\" alt=\"\" width=\"96\">");
            body.append("<p>").append(esc(offer.get("description").getAsString())).append("</p>");
            body.append("<p><b>").append(price).append("</b> statt ").append(price(offer.get("original_price").getAsInt()))
                    .append(" bei ").append(esc(shop)).append("</p>");
            body.append("<p>Gültig vom ").append(day(Catalog.days(offer, "valid_from_days", 0))).append(" bis ")
                    .append(day(Catalog.days(offer, "valid_to_days", 0))).append("</p>");
            body.append("<p id=\"offer-data\"></p>");
            body.append(link("cim:///getOffer?offerId=" + id, "Angebotsdaten aus der App laden"));
            body.append(link("cim:///likeOffer", "Angebot merken"));
            body.append(link("cim:///dislikeOffer", "Kein Interesse"));
            body.append(link("cim:///addToShoppingList?title=" + encode(title) + "&source=offer", "Auf den Einkaufszettel"));
            body.append(link("cim:///triggerShareButton?shareText=" + encode(title + " für " + price + " bei " + shop + ": "
                    + catalog.base + "/offers/" + id + ".html"), "Teilen"));
            body.append(link("cim:///reload", "Neu laden"));
            body.append("<script>window.wkClient = {"
                    + "onGetOfferSuccess: function (offer) { document.getElementById('offer-data').textContent ="
                    + " offer.title + (offer.liked ? ' (gemerkt)' : ''); },"
                    + "onGetOfferFailure: function () { document.getElementById('offer-data').textContent ="
                    + " 'Angebotsdaten nicht verfügbar.'; } };</script>");
            exchange.html(page(title, body));
        });

        server.on("/coupons/", exchange -> {
            Catalog catalog = new Catalog(server, exchange);
            Integer id = match(COUPON, exchange);
            JsonObject coupon = id == null ? null : Catalog.byId(catalog.coupons, id);
            if (coupon == null) {
                notFound(exchange, "Diesen Coupon gibt es nicht (mehr).");
                return;
            }
            String shop = Catalog.byId(catalog.shops, coupon.get("shop").getAsLong()).get("name").getAsString();
            StringBuilder body = new StringBuilder();
            body.append("<img src=\"").append(esc(catalog.url(coupon.get("image").getAsString()))).append("\" alt=\"\" width=\"96\">");
            body.append("<p><b>").append(esc(coupon.get("discount").getAsString())).append("</b> bei ").append(esc(shop)).append("</p>");
            body.append("<p>").append(esc(coupon.get("description").getAsString())).append("</p>");
            body.append("<p>Gültig bis ").append(day(Catalog.days(coupon, "valid_to_days", 0))).append("</p>");
            body.append(uploadPart());
            body.append(link("cim:///reload", "Neu laden"));
            exchange.html(page(coupon.get("title").getAsString(), body));
        });

        server.on("/coupons/account", exchange -> {
            Catalog catalog = new Catalog(server, exchange);
            JsonObject texts = pages(server).getAsJsonObject("coupon_account");
            String uuid = uuid(exchange);
            User user = server.user(uuid);
            StringBuilder body = new StringBuilder("<p>").append(esc(texts.get("intro").getAsString())).append("</p>");
            int count = 0;
            body.append("<ul>");
            for (JsonObject coupon : catalog.coupons) {
                if (user.likedCoupons.contains(Catalog.id(coupon))) {
                    count++;
                    body.append("<li><a href=\"").append(esc(catalog.base + "/coupons/" + Catalog.id(coupon) + ".html")).append("\">")
                            .append(esc(coupon.get("title").getAsString())).append("</a>: ")
                            .append(esc(coupon.get("discount").getAsString())).append("</li>");
                }
            }
            body.append("</ul>");
            if (count == 0) {
                body.append("<p>").append(esc(texts.get("empty").getAsString())).append("</p>");
            } else {
                body.append(uploadPart());
            }
            body.append(link("cim:///reload", "Neu laden"));
            exchange.html(page(texts.get("title").getAsString(), body));
        });

        server.on("/campaigns/", exchange -> {
            Catalog catalog = new Catalog(server, exchange);
            Integer id = match(CAMPAIGN, exchange);
            JsonObject campaign = id == null ? null : Catalog.byId(catalog.campaigns, id);
            if (campaign == null) {
                notFound(exchange, "Diese Aktion ist vorbei.");
                return;
            }
            if (campaign.has("raw_html")) {
                exchange.html(campaign.get("raw_html").getAsString().replace("{base}", catalog.base));
                return;
            }
            StringBuilder body = new StringBuilder();
            body.append("<img src=\"").append(esc(catalog.url(campaign.get("image").getAsString()))).append("\" alt=\"\" width=\"128\">");
            body.append("<p>").append(esc(campaign.get("text").getAsString())).append("</p><ul>");
            for (JsonObject offer : catalog.offers) {
                List<Long> themes = Catalog.themeIds(offer);
                themes.retainAll(Catalog.themeIds(campaign));
                if (offer.get("shop").getAsLong() == campaign.get("shop").getAsLong() && !themes.isEmpty() && Catalog.current(offer)) {
                    body.append("<li>").append(esc(offer.get("title").getAsString())).append(": ")
                            .append(price(offer.get("price").getAsInt())).append("</li>");
                }
            }
            body.append("</ul>");
            body.append(link("cim:///reload", "Neu laden"));
            exchange.html(page(campaign.get("title").getAsString(), body));
        });

        server.on("/images/", exchange -> {
            Matcher matcher = IMAGE.matcher(exchange.path());
            if (!matcher.matches()) {
                exchange.status(404);
                return;
            }
            try {
                exchange.send(200, "image/png", server.dataBytes("images/" + matcher.group(1)));
            } catch (NoSuchFileException e) {
                exchange.status(404);
            }
        });
    }

    private static JsonObject pages(StandInServer server) {
        return server.data("pages.json").getAsJsonObject();
    }

    /** The user of a page: the uuid query parameter (the coupon account's URL has it), else the cookie. */
    private static String uuid(StandInServer.Exchange exchange) {
        String uuid = exchange.param("uuid");
        return uuid != null && !uuid.isEmpty() ? uuid : exchange.uuid;
    }

    private static Integer match(Pattern pattern, StandInServer.Exchange exchange) {
        Matcher matcher = pattern.matcher(exchange.path());
        return matcher.matches() ? ActionEndpoints.number(matcher.group(1)) : null;
    }

    /** The receipt photo: the app takes it and calls back the page's function with it as base64. */
    private static String uploadPart() {
        return "<p><img id=\"receipt\" alt=\"\" width=\"160\" style=\"display:none\"></p><p id=\"receipt-state\"></p>"
                + link("cim:///upload_media?onSuccess=wkReceiptPhoto&onError=wkReceiptPhotoFailed&maxWidth=800",
                "Kassenbon fotografieren")
                + "<script>function wkReceiptPhoto(base64) { var image = document.getElementById('receipt');"
                + " image.src = 'data:image/jpeg;base64,' + base64; image.style.display = 'block';"
                + " document.getElementById('receipt-state').textContent = 'Kassenbon erhalten, danke!'; }"
                + " function wkReceiptPhotoFailed() { document.getElementById('receipt-state').textContent ="
                + " 'Das Foto hat leider nicht geklappt. Bitte versuch es noch einmal.'; }</script>";
    }

    private static StringBuilder paragraphs(JsonObject texts) {
        StringBuilder body = new StringBuilder();
        for (JsonElement paragraph : texts.getAsJsonArray("paragraphs")) {
            body.append("<p>").append(esc(paragraph.getAsString())).append("</p>");
        }
        return body;
    }

    private static String page(String title, CharSequence body) {
        return "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + esc(href) + "\">" + esc(text) + "</a></p>";
    }

    private static void notFound(StandInServer.Exchange exchange, String message) throws IOException {
        exchange.send(404, "text/html; charset=utf-8",
                page("Nicht gefunden", "<p>" + esc(message) + "</p>" + link("cim:///reload", "Neu laden")).getBytes(StandardCharsets.UTF_8));
    }

    /** Percent-encodes a query value; a space becomes %20, as the app's Uri reads "+" as itself. */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String price(int cents) {
        return String.format(Locale.GERMAN, "%d,%02d €", cents / 100, cents % 100);
    }

    private static String day(int days) {
        return LocalDate.now(ZoneOffset.ofHours(1)).plusDays(days).format(DAY);
    }
}
