// Stand-in for the web services Lectura calls through Jvm.descarrega, which can't be reached here: the version
// file (downloads.example), Wikisource search (ca/es.wikisource.org), WS-Export (ws-export.wmcloud.org),
// Project Gutenberg's OPDS search, books and covers (www.gutenberg.org), a user's OPDS catalogue
// (biblioteca.example), Wiktionary ({ca,es,en,fr,it,pt}.wiktionary.org) and the lemma lists (dades.example).
// One HTTPS server on 127.0.0.1 answers for all those names from its own small data: a few short texts written
// for it (public domain), served as EPUB files built at run time, covers drawn at run time, dictionary entries
// and lemma lines. The program reaches it through the JVM options -Djdk.net.hosts.file=stubs/xarxa/hosts and
// -Djavax.net.ssl.trustStore=<folder>/confianca.p12 (see README.md, "Stand-ins").
//
//     java stubs/xarxa/Servidor.java [folder, default /tmp/lectura-xarxa] [port, default 443]
//
// The folder gets servidor.p12 (its self-signed certificate, made with keytool the first time) and
// confianca.p12 (the trust store for the program, password "lectura").

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves all the stubbed hosts from one HTTPS server: aten picks a handler by the Host header
 * (port stripped) and the path, and each handler returns a Resposta, where null becomes a 404 and
 * any thrown exception becomes a 500. The handlers share the static data in LLIBRES, ARTICLES and
 * LEMES. An EPUB is rebuilt on every request, while covers are drawn once per book id and kept in
 * PORTADES. main calls certificat before it loads servidor.p12, so the key store exists on the
 * first run.
 */
public class Servidor {
    static final String CLAU = "lectura";
    static final String[] HOSTS = {"downloads.example", "ca.wikisource.org", "es.wikisource.org",
        "ws-export.wmcloud.org", "www.gutenberg.org", "biblioteca.example", "ca.wiktionary.org", "es.wiktionary.org",
        "en.wiktionary.org", "fr.wiktionary.org", "it.wiktionary.org", "pt.wiktionary.org", "dades.example"};
    /** Entries per page of an OPDS feed (small, so that a few books already make a next page). */
    static final int PER_PAGINA = 3;
    static final String ATOM = "application/atom+xml;profile=opds-catalog;charset=utf-8";
    static final String JSON = "application/json; charset=utf-8";

    record Llibre(int id, String idioma, String titol, String autor, String resum, List<List<String>> capitols) {}
    record Resposta(int codi, String tipus, byte[] cos, String lloc) {
        static Resposta de(String tipus, String text) { return new Resposta(200, tipus, utf8(text), null); }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Path.of(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir") + "/lectura-xarxa");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        certificat(dir);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("servidor.p12"))) { ks.load(in, CLAU.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, CLAU.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Servidor::aten);
        s.setExecutor(Executors.newFixedThreadPool(4));
        s.start();
        System.out.println("A punt: https://127.0.0.1:" + port + "/, confiança a " + dir.resolve("confianca.p12"));
    }

    /** Makes the key pair (SAN = every host name) and the trust store with keytool, once per folder. */
    static void certificat(Path dir) throws Exception {
        Path confianca = dir.resolve("confianca.p12");
        if (Files.exists(confianca)) return;
        Files.createDirectories(dir);
        String clau = dir.resolve("servidor.p12").toString(), crt = dir.resolve("servidor.crt").toString();
        Path nova = dir.resolve("confianca.p12.nova");
        Files.deleteIfExists(Path.of(clau));
        Files.deleteIfExists(nova);
        String san = Arrays.stream(HOSTS).map(h -> "dns:" + h).collect(Collectors.joining(",", "SAN=", ",ip:127.0.0.1"));
        keytool("-genkeypair", "-alias", "xarxa", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=Lectura stand-in", "-ext", san, "-keystore", clau, "-storetype", "PKCS12",
            "-storepass", CLAU, "-keypass", CLAU);
        keytool("-exportcert", "-rfc", "-alias", "xarxa", "-keystore", clau, "-storepass", CLAU, "-file", crt);
        keytool("-importcert", "-noprompt", "-alias", "xarxa", "-file", crt, "-keystore", nova.toString(),
            "-storetype", "PKCS12", "-storepass", CLAU);
        Files.move(nova, confianca, StandardCopyOption.ATOMIC_MOVE);
    }

    static void keytool(String... a) throws Exception {
        List<String> ordre = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        ordre.addAll(List.of(a));
        Process p = new ProcessBuilder(ordre).redirectErrorStream(true).start();
        String sortida = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool: " + sortida);
    }

    static void aten(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String cami = x.getRequestURI().getPath();
        Map<String, String> q = parametres(x.getRequestURI().getRawQuery());
        Resposta r;
        try {
            // Only GET is answered and anything else gets a 405, whereas the real MediaWiki
            // api.php also accepts POST. On the Wikisource and Wiktionary hosts the stub ignores
            // action, list, prop and format, so any GET to /w/api.php is answered as a search or
            // as an extract whatever those parameters say.
            r = !x.getRequestMethod().equals("GET") ? new Resposta(405, "text/plain", utf8("Només GET"), null)
                : host.equals("downloads.example") && cami.equals("/versions/lectura/versio.json") ? versio()
                : host.endsWith(".wikisource.org") && cami.equals("/w/api.php") ? wikisource(host.substring(0, 2), q)
                : host.equals("ws-export.wmcloud.org") ? wsExport(q)
                : host.equals("www.gutenberg.org") ? gutenberg(cami, q)
                : host.equals("biblioteca.example") ? biblioteca(cami, q)
                : host.endsWith(".wiktionary.org") && cami.equals("/w/api.php") ? wiktionary(host.substring(0, 2), q)
                : host.equals("dades.example") ? lemes(cami)
                : null;
        } catch (Exception e) {
            e.printStackTrace();
            r = new Resposta(500, "text/plain", utf8("Error intern: " + e), null);
        }
        if (r == null) r = new Resposta(404, "text/html; charset=utf-8",
            utf8("<html><body><h1>404 Not Found</h1></body></html>"), null);
        System.out.println(r.codi() + " " + host + x.getRequestURI());
        if (r.lloc() != null) x.getResponseHeaders().set("Location", r.lloc());
        x.getResponseHeaders().set("Content-Type", r.tipus());
        x.sendResponseHeaders(r.codi(), r.cos().length == 0 ? -1 : r.cos().length);
        try (var o = x.getResponseBody()) { o.write(r.cos()); }
    }

    // ── downloads.example: the version file ──────────────────────────────────────
    static Resposta versio() {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("versio", "0.8.0");
        j.put("url", "https://downloads.example/lectura/Lectura-0.8.0.msi");
        j.put("apk", "https://downloads.example/lectura/Lectura-0.8.0.apk");
        j.put("notes", "Novetats de la 0.8.0:\n- Lectura en veu alta més estable.\n- Cerca de llibres gratuïts més ràpida.\n- Correccions al diccionari.");
        return Resposta.de(JSON, json(j));
    }

    // ── {ca,es}.wikisource.org: list=search over the books and their chapter subpages ─
    static Resposta wikisource(String idioma, Map<String, String> q) {
        // An absent or blank srsearch gives an ordinary result with zero hits here, while the real
        // API rejects a search request without srsearch with an error. srlimit is capped at 50, a
        // lower cap than the real API's.
        List<String> termes = termes(q.getOrDefault("srsearch", ""));
        int limit = Math.min(enter(q.get("srlimit"), 10), 50), offset = enter(q.get("sroffset"), 0);
        record Pagina(String titol, String text, int punts) {}
        List<Pagina> trobades = new ArrayList<>();
        for (Llibre l : LLIBRES) {
            if (!l.idioma().equals(idioma)) continue;
            List<String[]> pagines = new ArrayList<>();
            pagines.add(new String[]{l.titol(), l.autor() + ". " + l.resum()});
            for (List<String> c : l.capitols())
                pagines.add(new String[]{l.titol() + "/" + c.get(0), String.join(" ", c.subList(1, c.size()))});
            for (String[] p : pagines) {
                String t = pla(p[0]), text = pla(p[1]);
                // Each term must occur as a plain substring of the folded title or text, so "cas"
                // matches "casa", whereas the real search matches indexed words. The score weighs
                // title hits tenfold. For example, "far" found once in the title "El far de la
                // Punta Negra" and twice in its text scores 10 + 2 = 12.
                if (termes.isEmpty() || !termes.stream().allMatch(w -> t.contains(w) || text.contains(w))) continue;
                int punts = termes.stream().mapToInt(w -> 10 * compta(t, w) + compta(text, w)).sum();
                trobades.add(new Pagina(p[0], p[1], punts));
            }
        }
        trobades.sort(Comparator.comparingInt(Pagina::punts).reversed().thenComparing(Pagina::titol));
        List<Object> search = new ArrayList<>();
        for (Pagina p : trobades.subList(Math.min(offset, trobades.size()), Math.min(offset + limit, trobades.size()))) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("ns", 0);
            r.put("title", p.titol());
            // The pageid is taken from the title's hash and the timestamp is fixed, so neither
            // matches a real page; the only stable thing is that the same title always gets the
            // same id.
            r.put("pageid", Math.abs(p.titol().hashCode() % 100000));
            r.put("size", p.text().length());
            r.put("wordcount", p.text().split("\\s+").length);
            r.put("snippet", fragment(p.text(), termes));
            r.put("timestamp", "2024-03-01T10:00:00Z");
            search.add(r);
        }
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("batchcomplete", "");
        if (offset + limit < trobades.size()) j.put("continue", Map.of("sroffset", offset + limit, "continue", "-||"));
        j.put("query", Map.of("searchinfo", Map.of("totalhits", trobades.size()), "search", search));
        return Resposta.de(JSON, json(j));
    }

    /** The text around the first hit, HTML-escaped, with every hit in a searchmatch span, as MediaWiki gives it. */
    static String fragment(String text, List<String> termes) {
        String p = pla(text);
        int at = termes.stream().mapToInt(p::indexOf).filter(i -> i >= 0).min().orElse(0);
        int ini = Math.max(0, at - 40), fi = Math.min(text.length(), at + 100);
        StringBuilder b = new StringBuilder();
        for (int i = ini; i < fi; ) {
            final int k = i;
            String w = termes.stream().filter(t -> p.startsWith(t, k) && k + t.length() <= fi).findFirst().orElse(null);
            if (w == null) { b.append(xml(text.substring(i, i + 1))); i++; continue; }
            b.append("<span class=\"searchmatch\">").append(xml(text.substring(i, i + w.length()))).append("</span>");
            i += w.length();
        }
        return b.toString();
    }

    // ── ws-export.wmcloud.org: a Wikisource page as EPUB ─────────────────────────
    static Resposta wsExport(Map<String, String> q) throws IOException {
        String titol = q.getOrDefault("page", "").replace('_', ' ');
        Llibre l = LLIBRES.stream().filter(b -> b.idioma().equals(q.get("lang")) && b.titol().equals(titol))
            .findFirst().orElse(null);
        // Only format=epub gives a book, and every other format gets a 404, while the real
        // WS-Export also produces other formats such as PDF. The page title must equal a book
        // title exactly, after underscores become spaces, so chapter subpages cannot be exported.
        if (!"epub".equals(q.get("format")) || l == null) return new Resposta(404, "text/html; charset=utf-8",
            utf8("<html><body><p>La pàgina «" + xml(titol) + "» no existeix.</p></body></html>"), null);
        return new Resposta(200, "application/epub+zip", epub(l), null);
    }

    // ── www.gutenberg.org: OPDS search, EPUB downloads and covers ─────────────────
    static Resposta gutenberg(String cami, Map<String, String> q) throws IOException {
        Matcher m;
        if (cami.equals("/ebooks/search.opds/")) return gutenbergCerca(q);
        if ((m = Pattern.compile("/ebooks/(\\d+)\\.epub3\\.images").matcher(cami)).matches() && llibre(m.group(1)) != null)
            return new Resposta(302, "text/plain", new byte[0], "/cache/epub/" + m.group(1) + "/pg" + m.group(1) + "-images-3.epub");
        if ((m = Pattern.compile("/cache/epub/(\\d+)/pg\\1-images-3\\.epub").matcher(cami)).matches() && llibre(m.group(1)) != null)
            return new Resposta(200, "application/epub+zip", epub(llibre(m.group(1))), null);
        if ((m = Pattern.compile("/cache/epub/(\\d+)/pg\\1\\.cover\\.(medium|small)\\.jpg").matcher(cami)).matches()
            && llibre(m.group(1)) != null)
            return new Resposta(200, "image/jpeg", portada(llibre(m.group(1))), null);
        // Only the search feed, the EPUB redirect, the EPUB itself and the two cover sizes are
        // served, and every other Gutenberg path, such as a book's own page, gets a 404.
        return null;
    }

    /** "words l.xx": every word in the title or author, and the language if given; start_index counts from 1. */
    static Resposta gutenbergCerca(Map<String, String> q) {
        String consulta = q.getOrDefault("query", "");
        List<String> termes = new ArrayList<>(termes(consulta));
        String idioma = termes.stream().filter(t -> t.matches("l\\.[a-z]{2}")).findFirst().map(t -> t.substring(2)).orElse(null);
        termes.removeIf(t -> t.matches("l\\.[a-z]{2}"));
        // Words match only the title and author, and "l.xx" filters on language. Results are
        // ordered by id unless sort_order=title, while the real site's default order is by
        // popularity.
        List<Llibre> trobats = LLIBRES.stream()
            .filter(l -> idioma == null || l.idioma().equals(idioma))
            .filter(l -> termes.stream().allMatch(t -> pla(l.titol() + " " + l.autor()).contains(t)))
            .sorted("title".equals(q.get("sort_order")) ? Comparator.comparing(Llibre::titol) : Comparator.comparingInt(Llibre::id))
            .collect(Collectors.toList());
        int ini = Math.max(1, enter(q.get("start_index"), 1));
        String base = "/ebooks/search.opds/?query=" + URLEncoder.encode(consulta, StandardCharsets.UTF_8);
        StringBuilder f = new StringBuilder(capcalera("https://www.gutenberg.org" + base, "Project Gutenberg: " + consulta));
        if (ini - 1 + PER_PAGINA < trobats.size())
            f.append(enllac("next", ATOM, base + "&start_index=" + (ini + PER_PAGINA)));
        if (ini == 1) f.append("<entry><updated>2024-03-01T10:00:00Z</updated><title>Sort Alphabetically by Title</title>")
            .append("<id>https://www.gutenberg.org").append(xml(base)).append("&amp;sort_order=title</id>")
            .append(enllac("subsection", ATOM, base + "&sort_order=title")).append("</entry>\n");
        for (Llibre l : trobats.subList(Math.min(ini - 1, trobats.size()), Math.min(ini - 1 + PER_PAGINA, trobats.size()))) {
            String llengua = Map.of("ca", "Catalan", "es", "Spanish", "en", "English").get(l.idioma());
            f.append("<entry><updated>2024-03-01T10:00:00Z</updated><title>").append(xml(l.titol()))
                .append(l.idioma().equals("en") ? "" : " (" + llengua + ")").append("</title>")
                .append("<content type=\"text\">").append(xml(l.autor())).append("</content>")
                .append("<id>https://www.gutenberg.org/ebooks/").append(l.id()).append(".opds</id>")
                .append(enllac("http://opds-spec.org/image/thumbnail", "image/jpeg",
                    "/cache/epub/" + l.id() + "/pg" + l.id() + ".cover.small.jpg"))
                .append("</entry>\n");
        }
        return Resposta.de(ATOM, f.append("</feed>\n").toString());
    }

    // ── biblioteca.example: an OPDS catalogue with sub-catalogues ────────────────
    static Resposta biblioteca(String cami, Map<String, String> q) throws IOException {
        Matcher m;
        if (cami.equals("/opds/index.xml")) {
            StringBuilder f = new StringBuilder(capcalera("urn:biblioteca:arrel", "Biblioteca de proves"));
            String[][] seccions = {{"tots.xml", "Tots els llibres", "Tot el fons, de tres en tres."},
                {"idioma/ca.xml", "En català", "Llibres en català."}, {"idioma/es.xml", "En castellano", "Libros en castellano."},
                {"idioma/en.xml", "In English", "Books in English."}};
            for (String[] s : seccions)
                f.append("<entry><title>").append(xml(s[1])).append("</title><id>urn:biblioteca:").append(s[0])
                    .append("</id><updated>2024-03-01T10:00:00Z</updated><content type=\"text\">").append(xml(s[2]))
                    .append("</content>").append(enllac("subsection", ATOM.replace(";charset", ";kind=acquisition;charset"), s[0]))
                    .append("</entry>\n");
            return Resposta.de(ATOM, f.append("</feed>\n").toString());
        }
        if ((m = Pattern.compile("/opds/(tots|idioma/(ca|es|en))\\.xml").matcher(cami)).matches()) {
            String idioma = m.group(2);
            List<Llibre> llibres = LLIBRES.stream().filter(l -> idioma == null || l.idioma().equals(idioma)).collect(Collectors.toList());
            int pagina = Math.max(1, enter(q.get("pagina"), 1)), ini = (pagina - 1) * PER_PAGINA;
            String nom = cami.substring(cami.lastIndexOf('/') + 1);
            StringBuilder f = new StringBuilder(capcalera("urn:biblioteca:" + cami, idioma == null ? "Tots els llibres" : "Llibres: " + idioma));
            if (ini + PER_PAGINA < llibres.size()) f.append(enllac("next", ATOM, nom + "?pagina=" + (pagina + 1)));
            for (Llibre l : llibres.subList(Math.min(ini, llibres.size()), Math.min(ini + PER_PAGINA, llibres.size())))
                f.append("<entry><title>").append(xml(l.titol())).append("</title><id>urn:biblioteca:llibre:").append(l.id())
                    .append("</id><updated>2024-03-01T10:00:00Z</updated><author><name>").append(xml(l.autor()))
                    .append("</name></author><dc:language>").append(l.idioma()).append("</dc:language><summary type=\"text\">")
                    .append(xml(l.resum())).append("</summary>")
                    .append(enllac("http://opds-spec.org/image", "image/jpeg", "/portades/" + l.id() + ".jpg"))
                    .append(enllac("http://opds-spec.org/image/thumbnail", "image/jpeg", "/portades/" + l.id() + ".jpg"))
                    .append(enllac("http://opds-spec.org/acquisition/open-access", "text/plain; charset=utf-8", "/llibres/" + l.id() + ".txt"))
                    .append(enllac("http://opds-spec.org/acquisition/open-access", "application/epub+zip", "/llibres/" + l.id() + ".epub"))
                    .append("</entry>\n");
            return Resposta.de(ATOM, f.append("</feed>\n").toString());
        }
        if ((m = Pattern.compile("/llibres/(\\d+)\\.(epub|txt)").matcher(cami)).matches() && llibre(m.group(1)) != null) {
            Llibre l = llibre(m.group(1));
            if (m.group(2).equals("epub")) return new Resposta(200, "application/epub+zip", epub(l), null);
            StringBuilder t = new StringBuilder(l.titol() + "\n" + l.autor() + "\n");
            for (List<String> c : l.capitols()) t.append("\n\n").append(String.join("\n\n", c));
            return Resposta.de("text/plain; charset=utf-8", t.append("\n").toString());
        }
        if ((m = Pattern.compile("/portades/(\\d+)\\.jpg").matcher(cami)).matches() && llibre(m.group(1)) != null)
            return new Resposta(200, "image/jpeg", portada(llibre(m.group(1))), null);
        return null;
    }

    static String capcalera(String id, String titol) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\" "
            + "xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:opds=\"http://opds-spec.org/2010/catalog\">\n<id>" + xml(id)
            + "</id>\n<title>" + xml(titol) + "</title>\n<updated>2024-03-01T10:00:00Z</updated>\n";
    }

    static String enllac(String rel, String tipus, String href) {
        return "<link rel=\"" + rel + "\" type=\"" + xml(tipus) + "\" href=\"" + xml(href) + "\"/>\n";
    }

    // ── {lang}.wiktionary.org: prop=extracts in plain text ────────────────────────
    static Resposta wiktionary(String idioma, Map<String, String> q) {
        // The whole titles value is looked up as one title, with no splitting on "|" into several
        // pages and no normalisation of underscores. prop, explaintext and any section options are
        // ignored, and the stored plain-text extract is always returned.
        String titol = q.getOrDefault("titles", "");
        String extracte = ARTICLES.get(idioma + "/" + titol);
        Map<String, Object> pagina = new LinkedHashMap<>();
        if (extracte != null) pagina.put("pageid", Math.abs((idioma + titol).hashCode() % 1000000));
        pagina.put("ns", 0);
        pagina.put("title", titol);
        if (extracte == null) pagina.put("missing", ""); else pagina.put("extract", extracte);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("batchcomplete", "");
        j.put("query", Map.of("pages", Map.of(extracte == null ? "-1" : "" + pagina.get("pageid"), pagina)));
        return Resposta.de(JSON, json(j));
    }

    // ── dades.example: lemma lists, one file per first three letters ─────────────
    static Resposta lemes(String cami) {
        Matcher m = Pattern.compile("/paraules/dades/lemes/(ca|es)/(\\d{6})\\.txt").matcher(cami);
        if (!m.matches()) return null;
        String linies = LEMES.get(m.group(1)).stream().filter(l -> m.group(2).equals(clau(l.split("\t")[0], m.group(1))))
            .map(l -> l + "\n").collect(Collectors.joining());
        return linies.isEmpty() ? null : Resposta.de("text/plain; charset=utf-8", linies);
    }

    /** The file of a form: the two-digit place in the language's alphabet of its first three letters
     *  (Catalan l·l, ny and qu count as one letter; accents don't count). */
    static String clau(String paraula, String idioma) {
        String alfa = idioma.equals("ca") ? "ABCDEFGHIJLMNOPQRSTUVXZÇŁŊ" : "ABCDEFGHIJKLMNÑOPQRSTUVWXYZ";
        String s = paraula.toUpperCase(Locale.ROOT);
        if (idioma.equals("ca")) s = s.replaceAll("L[·.ŀ]L|ĿL", "Ł").replace("NY", "Ŋ").replaceAll("QÜ|QU", "Q");
        StringBuilder k = new StringBuilder();
        for (int i = 0; i < Math.min(3, s.length()); i++) {
            int a = "ÀÁÂÄÈÉÊËÌÍÎÏÒÓÔÖÙÚÛÜ".indexOf(s.charAt(i));
            k.append(String.format("%02d", alfa.indexOf(a >= 0 ? "AAAAEEEEIIIIOOOOUUUU".charAt(a) : s.charAt(i))));
        }
        return k.toString();
    }

    // ── EPUB and cover, built from the book's data ───────────────────────────────
    static byte[] epub(Llibre l) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            byte[] tipus = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry e = new ZipEntry("mimetype");
            e.setMethod(ZipEntry.STORED);
            e.setSize(tipus.length);
            CRC32 crc = new CRC32();
            crc.update(tipus);
            e.setCrc(crc.getValue());
            posa(z, e, tipus);
            posa(z, new ZipEntry("META-INF/container.xml"), utf8("<?xml version=\"1.0\"?>\n<container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" "
                + "media-type=\"application/oebps-package+xml\"/></rootfiles></container>\n"));
            StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
            for (int i = 0; i <= l.capitols().size(); i++) {
                List<String> c = i == 0 ? List.of(l.titol(), l.autor()) : l.capitols().get(i - 1);
                StringBuilder cos = new StringBuilder(i == 0 ? "<h1>" : "<h2>").append(xml(c.get(0))).append(i == 0 ? "</h1>" : "</h2>");
                for (String p : c.subList(1, c.size())) cos.append("\n<p>").append(xml(p)).append("</p>");
                posa(z, new ZipEntry("OEBPS/text/c" + i + ".xhtml"), utf8(xhtml(l, c.get(0), cos.toString())));
                manifest.append("<item id=\"c").append(i).append("\" href=\"text/c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>\n");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                if (i > 0) nav.append("<li><a href=\"text/c").append(i).append(".xhtml\">").append(xml(c.get(0))).append("</a></li>");
            }
            posa(z, new ZipEntry("OEBPS/nav.xhtml"), utf8(xhtml(l, "Índex", "<nav epub:type=\"toc\"><ol>" + nav + "</ol></nav>")));
            posa(z, new ZipEntry("OEBPS/images/portada.jpg"), portada(l));
            posa(z, new ZipEntry("OEBPS/content.opf"), utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">\n"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<dc:identifier id=\"id\">urn:lectura-proves:" + l.id()
                + "</dc:identifier>\n<dc:title>" + xml(l.titol()) + "</dc:title>\n<dc:creator>" + xml(l.autor())
                + "</dc:creator>\n<dc:language>" + l.idioma() + "</dc:language>\n<dc:description>" + xml(l.resum())
                + "</dc:description>\n<meta property=\"dcterms:modified\">2024-03-01T10:00:00Z</meta>\n<meta name=\"cover\" content=\"portada\"/>\n"
                + "</metadata>\n<manifest>\n<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n"
                + "<item id=\"portada\" href=\"images/portada.jpg\" media-type=\"image/jpeg\" properties=\"cover-image\"/>\n"
                + manifest + "</manifest>\n<spine>" + spine + "</spine>\n</package>\n"));
        }
        return b.toByteArray();
    }

    static void posa(ZipOutputStream z, ZipEntry e, byte[] bytes) throws IOException {
        z.putNextEntry(e);
        z.write(bytes);
        z.closeEntry();
    }

    static String xhtml(Llibre l, String titol, String cos) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" "
            + "xmlns:epub=\"http://www.idpf.org/2007/ops\" lang=\"" + l.idioma() + "\" xml:lang=\"" + l.idioma() + "\">\n<head><title>"
            + xml(titol) + "</title></head>\n<body>\n" + cos + "\n</body>\n</html>\n";
    }

    static final Map<Integer, byte[]> PORTADES = new ConcurrentHashMap<>();

    /** A JPEG cover: the title and author on a colour of the book's own. */
    static byte[] portada(Llibre l) {
        return PORTADES.computeIfAbsent(l.id(), k -> {
            BufferedImage im = new BufferedImage(300, 450, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.getHSBColor((l.id() % 11) / 11f, 0.5f, 0.45f));
            g.fillRect(0, 0, 300, 450);
            g.setColor(new Color(245, 235, 215));
            g.drawRect(14, 14, 271, 421);
            g.setFont(new Font(Font.SERIF, Font.BOLD, 28));
            int y = 110;
            StringBuilder linia = new StringBuilder();
            for (String w : (l.titol() + " \n").split(" ")) {
                if (!w.equals("\n") && g.getFontMetrics().stringWidth(linia + " " + w) < 240) { linia.append(linia.length() > 0 ? " " : "").append(w); continue; }
                g.drawString(linia.toString(), 30, y);
                y += 36;
                linia = new StringBuilder(w.equals("\n") ? "" : w);
            }
            g.setFont(new Font(Font.SERIF, Font.ITALIC, 18));
            g.drawString(l.autor(), 30, 400);
            g.dispose();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try { ImageIO.write(im, "jpg", o); } catch (IOException e) { throw new RuntimeException(e); }
            return o.toByteArray();
        });
    }

    // ── small helpers ─────────────────────────────────────────────────────────────
    static Map<String, String> parametres(String query) {
        Map<String, String> m = new LinkedHashMap<>();
        if (query != null) for (String p : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Llibre llibre(String id) {
        return LLIBRES.stream().filter(l -> String.valueOf(l.id()).equals(id)).findFirst().orElse(null);
    }

    static int enter(String s, int perDefecte) {
        try { return s == null ? perDefecte : Integer.parseInt(s); } catch (NumberFormatException e) { return perDefecte; }
    }

    /** Lower case without accents, one character for one (so places in it are places in the text). */
    static String pla(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            b.append(Character.toLowerCase(d.isEmpty() ? c : d.charAt(0)));
        }
        return b.toString();
    }

    static List<String> termes(String q) {
        return Arrays.stream(pla(q).split("\\s+")).filter(t -> !t.isEmpty()).collect(Collectors.toList());
    }

    static int compta(String text, String w) {
        int n = 0;
        for (int i = text.indexOf(w); i >= 0; i = text.indexOf(w, i + 1)) n++;
        return n;
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> json(e.getKey().toString()) + ":" + json(e.getValue()))
            .collect(Collectors.joining(",", "{", "}"));
        if (o instanceof List<?> l) return l.stream().map(Servidor::json).collect(Collectors.joining(",", "[", "]"));
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    // ── the data ──────────────────────────────────────────────────────────────────
    static List<String> cap(String... c) { return List.of(c); }

    static final List<Llibre> LLIBRES = new ArrayList<>(List.of(
        new Llibre(70101, "ca", "El far de la Punta Negra", "Pere Vilardell",
            "Un faroner i la seva filla passen l'hivern esperant el vaixell del correu.", List.of(
            cap("L'hivern",
                "Quan arribava el novembre, el far de la Punta Negra quedava tan sol com una barca sense rems. El vell Andreu hi pujava cada vespre amb la llanterna a la mà i comptava els esglaons en veu baixa, com qui resa.",
                "La seva filla, la Marta, li portava el sopar i s'asseia a la finestra per mirar la mar. Deia que les onades parlaven, i que només calia tenir paciència per entendre-les."),
            cap("El vaixell del correu",
                "Una matinada de gener, entre la boira, va aparèixer el vaixell del correu. Feia tres setmanes que l'esperaven i ja pensaven que la tempesta se l'havia endut.",
                "El patró va pujar per les roques amb un sac de cartes i un paquet lligat amb cordill. Dins hi havia un llibre de contes per a la Marta i una pipa nova per a l'Andreu.",
                "Aquella nit el far va brillar més que mai, o això és el que la Marta va explicar sempre."))),
        new Llibre(70102, "ca", "Contes del riu", "Aina Roca i Ferrer",
            "Dos contes breus que passen a la vora d'un riu de muntanya.", List.of(
            cap("El moliner i les granotes",
                "Hi havia una vegada un moliner que no podia dormir perquè les granotes del rec cantaven tota la nit. Un dia va decidir tapar el rec amb pedres.",
                "Aquell estiu el riu va baixar sec, la mola es va aturar i el moliner va entendre que, sense aigua, no hi havia ni granotes ni farina. Des d'aleshores dorm amb la finestra oberta."),
            cap("La pedra que volia viatjar",
                "Al fons del riu vivia una pedra rodona que somiava veure la mar. Cada primavera, quan el desglaç feia créixer el corrent, avançava un pam.",
                "Van passar cent anys i la pedra, ja petita com un pinyol, va arribar a la platja. Diuen que encara hi és, i que si l'escoltes de prop fa remor de riu."))),
        new Llibre(70103, "ca", "La veu de la pluja", "Pere Vilardell",
            "Una prosa breu sobre la pluja de tardor en un poble de la costa.", List.of(
            cap("La pluja",
                "La pluja de tardor no fa soroll: parla. Repica a les teules, baixa pels canalons i s'entreté als bassals de la plaça fins que el sol la fa callar.",
                "Els vells del poble la coneixen pel nom i saben si vindrà de llevant o de garbí només de mirar el color del cel a l'hora de sopar."))),
        new Llibre(70104, "ca", "Refranyer de la mar", "Recull popular",
            "Quaranta refranys de mariners i pescadors sobre la mar i el temps.", refranys()),
        new Llibre(70201, "es", "La casa del molino", "Tomás Arenal",
            "Una familia vuelve a la vieja casa del molino después de la guerra.", List.of(
            cap("El regreso",
                "La casa del molino seguía en pie, aunque la hiedra había cubierto las ventanas y el tejado dejaba pasar la luz. Doña Julia se detuvo en el umbral y no dijo nada.",
                "Sus hijos corrieron hacia el río, donde la rueda, quieta desde hacía años, esperaba todavía el agua."),
            cap("La primera harina",
                "Tardaron todo el otoño en limpiar el canal. Cuando por fin giró la rueda, el ruido llenó el valle y los vecinos subieron a ver el milagro.",
                "Aquella noche cenaron pan hecho con la primera harina, y a Doña Julia le pareció que la casa volvía a respirar."))),
        new Llibre(70202, "es", "Cartas desde la sierra : Correspondencia de un maestro", "Elena Bustamante",
            "Las cartas de un maestro rural a su hermana durante un invierno en la sierra.", List.of(
            cap("Primera carta",
                "Querida hermana: la escuela tiene once alumnos y una estufa que humea más de lo que calienta. Los niños llegan con nieve hasta las rodillas y se sientan sin quitarse la bufanda.",
                "Aun así aprenden deprisa. Ayer Tomasito leyó de corrido la fábula de la cigarra y la hormiga, y todos aplaudieron."),
            cap("Segunda carta",
                "Querida hermana: ha llegado la primavera de golpe. El arroyo suena bajo la ventana y los pastores han vuelto a subir el ganado.",
                "Te echo de menos, pero creo que me quedaré otro año. Aquí hay más preguntas que respuestas, y eso, para un maestro, es una fortuna."))),
        new Llibre(70301, "en", "The Lantern Keeper", "Arthur Penhallow",
            "An old lamplighter walks his round on the last night before the town gets electric light.", List.of(
            cap("The Last Round",
                "Every evening for forty years Samuel Hobb had lit the lamps of Quay Street, one by one, with a long brass pole and a patient hand.",
                "On the night before the electric lights arrived he walked the round slowly, and the children followed him as if he were leading a parade."),
            cap("Morning",
                "In the morning the new lamps hummed and flickered, and nobody needed a lantern keeper any more.",
                "Samuel hung his pole above the fireplace. When his grandson asked what it was for, he said it was for keeping the dark polite."))),
        new Llibre(70302, "en", "Notes on a Quiet Harbour", "Mary Ellison",
            "Short notes written over one summer in a small fishing harbour.", List.of(
            cap("June",
                "The boats go out before dawn and come back before noon. In between, the harbour belongs to the gulls and to one black cat who counts the nets.",
                "I have learnt the names of six boats and of none of the fishermen, who prefer it that way."),
            cap("August",
                "A storm came in from the west and the whole village stood on the sea wall to watch it, as one might watch a play.",
                "By evening the sky was clean and the sea pretended that nothing had happened.")))));

    static List<List<String>> refranys() {
        String[] r = {"Cel rogent, pluja o vent.", "Mar arrissada, terra mullada.", "Qui no s'arrisca no pisca.",
            "A la mar no hi ha camins fets.", "Quan la gavina entra a terra, mal temps a la mar.", "Vent de garbí, la pluja és a prop.",
            "Qui té barca té feina.", "Peix que no es pesca no es ven.", "Mar en calma, mariner que canta.",
            "Boira a la costa, pluja a la porta.", "Qui pesca a la nit dorm de dia.", "Rem ben agafat, camí escurçat.",
            "La mar dona i la mar pren.", "Lluna amb cercle, vent o aigua.", "Tramuntana forta, tres dies a la porta.",
            "Qui mira massa el cel no veu la roca.", "Vela esquinçada, tornada cansada.", "Onada petita, barca tranquil·la.",
            "Xarxa apedaçada, pesca salvada.", "Qui no coneix la mar, que no hi vagi a pescar.", "Llevant a l'estiu, pluja al riu.",
            "Port segur, son tranquil.", "Mariner jove, mar vella.", "A cada port, un costum.", "Nit estrellada, matinada gelada.",
            "Qui calafata la barca no té por de l'hivern.", "Sol post amb núvols, l'endemà fa mal dia.", "La sal de la mar no cura la son.",
            "Peix gros no pica a l'ham petit.", "Barca sense timó, barca de ningú.", "Ponent a la tarda, bon temps l'endemà.",
            "Quan la mar brama, el pescador no surt.", "Cada ona té la seva sorra.", "Qui guarda la corda no perd l'àncora.",
            "Núvol a la muntanya, vent a la marina.", "Mar de fons, paciència i no res més.", "Qui s'afanya a la platja s'oblida la xarxa.",
            "Bon vent i barca nova.", "Gener gelat, peix amagat.", "Qui té la mar per veïna no passa mai gana."};
        List<List<String>> c = new ArrayList<>();
        for (int i = 0; i < r.length; i++) c.add(cap(String.valueOf(i + 1), r[i]));
        return c;
    }

    /** Wiktionary articles as the extracts API gives them in plain text, keyed "language/title". */
    static final Map<String, String> ARTICLES = Map.of(
        "ca/casa", """
            == Català ==

            === Pronúncia ===
            Oriental: /ˈka.zə/

            === Etimologia ===
            Del llatí casa («cabana»).

            === Nom ===
            casa f. (plural cases)

            Edifici destinat a habitatge.
            Llar, família que hi viu.

            ==== Sinònims ====
            habitatge, llar

            ==== Traduccions ====
            Anglès: house

            == Occità ==

            === Nom ===
            casa f.

            Ostal, demora.""",
        "ca/cases", """
            == Català ==

            === Nom ===
            cases f.

            Plural de casa.""",
        "ca/cantar", """
            == Català ==

            === Etimologia ===
            Del llatí cantare.

            === Verb ===
            cantar trans., intr.

            Formar amb la veu sons musicals.
            Dir una cosa en veu alta i amb ritme.

            == Occità ==

            === Verb ===
            cantar

            Cantar, en occità.""",
        "ca/llibre", """
            == Català ==

            === Nom ===
            llibre m. (plural llibres)

            Conjunt de fulls impresos o escrits, cosits o enquadernats.
            Obra d'una certa extensió.""",
        "es/casa", """
            == Español ==

            === Etimología ===
            Del latín casa.

            === Sustantivo femenino ===
            casa

            Edificio para habitar.
            Conjunto de personas que viven juntas.

            == Catalán ==

            === Sustantivo femenino ===
            casa

            Casa (edificio).""",
        "es/cantar", """
            == Español ==

            === Verbo intransitivo ===
            cantar

            Formar con la voz sonidos melodiosos.""",
        "en/book", """
            == English ==

            === Etymology ===
            From Old English bōc.

            === Noun ===
            book (plural books)

            A collection of sheets of paper bound together.
            A long written work.

            == Dutch ==

            === Noun ===
            book

            Obsolete form of boek.""");

    /** Lemma lines "form<TAB>lemma" (an empty lemma: the form is its own lemma). */
    static final Map<String, List<String>> LEMES = Map.of(
        "ca", List.of("cantar\t", "canto\tcantar", "cantava\tcantar", "cantaven\tcantar", "cantem\tcantar", "cantàvem\tcantar",
            "casa\t", "cases\tcasa", "caseta\tcasa", "llibre\t", "llibres\tllibre", "llibreta\tllibreta"),
        "es", List.of("cantar\t", "cantaban\tcantar", "canto\tcantar", "casa\t", "casas\tcasa", "libros\tlibro"));
}
