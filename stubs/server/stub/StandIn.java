/*
 * The web stand-in: one small HTTPS server (JDK classes only) that answers, on 127.0.0.1:443, the web
 * APIs the app calls and that cannot be reached here. stubs/hosts points their names at this machine and
 * stubs/truststore.p12 trusts its certificate (stubs/standin.p12); the app's code is unchanged.
 *
 *   Solana JSON-RPC  solana-rpc.publicnode.com, api.mainnet-beta.solana.com: getBalance, getLatestBlockhash,
 *                    sendTransaction, getSignatureStatuses, getTokenAccountsByOwner, getSignaturesForAddress,
 *                    over a ledger of SOL balances and SPL token accounts. Each transaction is checked (Ed25519
 *                    signatures, a blockhash this server issued, not yet processed) and applied: system
 *                    transfers, SPL CloseAccount (the rent goes back) and the swaps built by /swap/v1/swap.
 *   Jupiter          lite-api.jup.ag: /price/v3, /swap/v1/quote, /swap/v1/swap
 *   CoinGecko        api.coingecko.com: /api/v3/simple/price
 *   DeFiLlama        yields.llama.fi: /pools
 *   DexScreener      api.dexscreener.com: /latest/dex/tokens/{mints}, /token-boosts/top/v1
 *   Telegram Bot API api.telegram.org: /bot{token}/sendMessage (recorded, numbered per chat), getChatMemberCount
 *   GitHub           api.github.com: /repos/{owner}/{repo}/actions/runs, /repos/{owner}/{repo}/releases (newest first:
 *                    the in-app update feed); github.com:
 *                    /{owner}/{repo}/releases/download/{tag}/{name}.apk, the release's file
 *   Groq, OpenRouter, Gemini: chat completions / generateContent; no model: a short vote or reply derived
 *                    from the prompt, in each provider's response shape.
 *   Any host         POST /stub/fund {"address", "lamports"} or {"address", "mint", "amount"} puts SOL or tokens
 *                    on an address; GET /stub/state shows the ledger and the Telegram posts; POST /stub/reset
 *                    reloads stubs/data.json.
 *
 * Prices, pools, pairs, boosts, workflow runs, releases, member counts and seed balances come from stubs/data.json.
 * Start: `java stubs/server/stub/StandIn.java [port] [keystore] [data]` from the project root (443 needs root),
 * or StandIn.ensureStarted() from a test.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    static final String SOL_MINT = "So11111111111111111111111111111111111111112";
    static final String SYSTEM_PROGRAM = "11111111111111111111111111111111";
    static final String TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
    static final String TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb";
    static final String JUPITER_PROGRAM = "JUP6LkbZbjS1jKKwapdHNy74zcZ3tLUZoi5QNyVTaV4";
    static final long SIGNATURE_FEE = 5_000L;            // lamports per signature, paid by the first signer
    static final long TOKEN_ACCOUNT_RENT = 2_039_280L;   // lamports held by a token account, returned on close
    static final double SWAP_FEE = 0.0025;               // the stand-in's route fee on each swap (0.25%)

    private static HttpsServer server;
    private static String dataFile = "stubs/data.json";
    private static final SecureRandom RANDOM = new SecureRandom();

    // State: data.json, then the ledger and the posts that requests build on it.
    static Map<String, Object> data;
    static final Map<String, Long> lamports = new HashMap<>();
    static final Map<String, TokenAccount> tokenAccounts = new LinkedHashMap<>();
    static final Map<String, Long> processed = new HashMap<>();              // signature -> slot
    static final Map<String, List<String>> signaturesByAddress = new HashMap<>(); // newest first
    static final Set<String> blockhashes = new HashSet<>();
    static final Map<String, Swap> builtSwaps = new HashMap<>();             // Base64 message -> swap
    static final Map<String, List<Map<String, Object>>> posts = new LinkedHashMap<>(); // chat -> posts
    static long slot = 1;

    static final class TokenAccount {
        final String owner, mint, program;
        long amount, rent;
        TokenAccount(String owner, String mint, String program, long amount, long rent) {
            this.owner = owner; this.mint = mint; this.program = program; this.amount = amount; this.rent = rent;
        }
        TokenAccount copy() { return new TokenAccount(owner, mint, program, amount, rent); }
    }

    record Swap(String user, String inMint, String outMint, long inAmount, long outAmount) {}

    record Reply(int status, Object json) {}

    static final class RpcError extends RuntimeException {
        final int code;
        RpcError(int code, String message) { super(message); this.code = code; }
    }

    // ── start ────────────────────────────────────────────────────────────────────────────────────────

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port, args.length > 1 ? args[1] : "stubs/standin.p12", args.length > 2 ? args[2] : "stubs/data.json");
        System.out.println("web stand-in listening on 127.0.0.1:" + port);
    }

    /** For tests: starts the stand-in on 127.0.0.1:443 unless one is running already (port taken). */
    public static synchronized void ensureStarted() throws Exception {
        if (server != null) return;
        try {
            start(Integer.getInteger("standin.port", 443),
                System.getProperty("standin.keystore", "stubs/standin.p12"),
                System.getProperty("standin.data", "stubs/data.json"));
        } catch (BindException alreadyRunning) {
            // an external stand-in, or the one another Robolectric sandbox started
        }
    }

    public static synchronized void start(int port, String keystore, String dataPath) throws Exception {
        dataFile = dataPath;
        loadData();
        initJsseWithoutConscrypt();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; }));
        s.createContext("/", StandIn::handle);
        s.start();
        server = s;
    }

    /**
     * Inside a Robolectric test JVM Conscrypt is the first provider, and SunJSSE's table of EC groups, filled on
     * first use through AlgorithmParameters("EC"), then fails on the binary curves: the handshake dies unseen.
     * So Conscrypt steps aside while one SunJSSE engine is made (this fills the table), then comes back.
     */
    private static void initJsseWithoutConscrypt() throws Exception {
        Provider[] providers = Security.getProviders();
        int pos = -1;
        for (int i = 0; i < providers.length; i++) if (providers[i].getName().equals("Conscrypt")) pos = i;
        if (pos >= 0) Security.removeProvider("Conscrypt");
        try {
            SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
            c.init(null, null, null);
            c.createSSLEngine();
        } finally {
            if (pos >= 0) Security.insertProviderAt(providers[pos], pos + 1);
        }
    }

    @SuppressWarnings("unchecked")
    static synchronized void loadData() throws IOException {
        data = (Map<String, Object>) Json.parse(Files.readString(Path.of(dataFile)));
        lamports.clear(); tokenAccounts.clear(); processed.clear(); signaturesByAddress.clear();
        blockhashes.clear(); builtSwaps.clear(); posts.clear();
        obj(data.get("balances")).forEach((address, value) -> lamports.put(address, num(value).longValue()));
        for (Object o : arr(data.get("tokenBalances"))) {
            Map<String, Object> t = obj(o);
            String owner = str(t.get("owner")), mint = str(t.get("mint"));
            tokenAccounts.put(tokenAccountAddress(owner, mint), new TokenAccount(owner, mint, tokenProgramOf(mint),
                num(t.get("amount")).longValue(), TOKEN_ACCOUNT_RENT));
        }
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────────────────────────────

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (StandIn.class) {
                reply = route(host, ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()),
                    body, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) {
            reply = new Reply(400, map("error", String.valueOf(e.getMessage())));
        }
        boolean file = reply.json() instanceof byte[];
        byte[] out = file ? (byte[]) reply.json() : Json.write(reply.json()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", file ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static Reply route(String host, String method, String path, Map<String, String> q, String body, String auth) throws Exception {
        if (path.equals("/stub/fund")) return fund(obj(Json.parse(body)));
        if (path.equals("/stub/state")) return new Reply(200, state());
        if (path.equals("/stub/reset")) { loadData(); return new Reply(200, map("reset", true)); }
        switch (host) {
            case "solana-rpc.publicnode.com", "api.mainnet-beta.solana.com" -> {
                if (method.equals("POST")) return new Reply(200, rpc(obj(Json.parse(body))));
            }
            case "lite-api.jup.ag" -> {
                if (path.equals("/price/v3")) return new Reply(200, jupiterPrices(q));
                if (path.equals("/swap/v1/quote")) return quote(q);
                if (path.equals("/swap/v1/swap") && method.equals("POST")) return buildSwap(obj(Json.parse(body)));
            }
            case "api.coingecko.com" -> {
                if (path.equals("/api/v3/simple/price")) return new Reply(200, coingeckoPrices(q));
            }
            case "yields.llama.fi" -> {
                if (path.equals("/pools")) return new Reply(200, pools());
            }
            case "api.dexscreener.com" -> {
                if (path.startsWith("/latest/dex/tokens/")) return new Reply(200, dexPairs(path.substring("/latest/dex/tokens/".length())));
                if (path.equals("/token-boosts/top/v1")) return new Reply(200, boosts());
            }
            case "api.telegram.org" -> {
                Matcher m = Pattern.compile("/bot([^/]*)/(\\w+)").matcher(path);
                if (m.matches()) return telegram(m.group(1), m.group(2), q, body);
            }
            case "api.github.com" -> {
                Matcher m = Pattern.compile("/repos/([^/]+/[^/]+)/actions/runs").matcher(path);
                if (m.matches()) return workflowRuns(m.group(1), q);
                Matcher l = Pattern.compile("/repos/([^/]+/[^/]+)/releases").matcher(path);
                if (l.matches()) return releaseList(l.group(1));
            }
            case "github.com" -> {
                Matcher m = Pattern.compile("/([^/]+/[^/]+)/releases/download/([^/]+)/([^/]+)").matcher(path);
                if (m.matches()) return releaseFile(m.group(1), m.group(2), m.group(3));
            }
            case "api.groq.com" -> {
                if (path.equals("/openai/v1/chat/completions")) return chatCompletion(auth, body, 0.0, "Invalid API Key");
            }
            case "openrouter.ai" -> {
                if (path.equals("/api/v1/chat/completions")) return chatCompletion(auth, body, 1.0, "No auth credentials found");
            }
            case "generativelanguage.googleapis.com" -> {
                if (path.matches("/v1beta/models/[^/:]+:generateContent")) return gemini(q.get("key"), body);
            }
            default -> { }
        }
        return new Reply(404, map("error", "stand-in: no route for " + method + " " + host + path));
    }

    // ── Solana JSON-RPC and the ledger ───────────────────────────────────────────────────────────────

    static Object rpc(Map<String, Object> req) {
        List<Object> params = req.get("params") == null ? List.of() : arr(req.get("params"));
        Object result;
        try {
            result = switch (str(req.get("method"))) {
                // Results here carry only value, with no context holding the slot, which Solana
                // adds to getBalance, getLatestBlockhash, getSignatureStatuses and
                // getTokenAccountsByOwner; commitment options in params are ignored.
                case "getBalance" -> map("value", lamports.getOrDefault(address(params, 0), 0L));
                // Solana also returns lastValidBlockHeight and lets a blockhash expire after about
                // 150 blocks; here only the hash is sent, and it stays usable until /stub/reset
                // because the set is never pruned.
                case "getLatestBlockhash" -> map("value", map("blockhash", newBlockhash()));
                case "sendTransaction" -> sendTransaction(params);
                case "getSignatureStatuses" -> {
                    List<Object> statuses = new ArrayList<>();
                    for (Object sig : arr(params.get(0))) {
                        // A status holds only err and confirmationStatus and reads finalized as
                        // soon as the transaction is applied; Solana also reports slot and
                        // confirmations and passes through processed and confirmed first.
                        statuses.add(processed.containsKey(str(sig)) ? map("err", null, "confirmationStatus", "finalized") : null);
                    }
                    yield map("value", statuses);
                }
                case "getTokenAccountsByOwner" -> {
                    String owner = address(params, 0);
                    Map<String, Object> filter = obj(params.get(1));
                    List<Object> accounts = new ArrayList<>();
                    tokenAccounts.forEach((address, t) -> {
                        if (!t.owner.equals(owner)) return;
                        if (filter.containsKey("programId") && !t.program.equals(filter.get("programId"))) return;
                        if (filter.containsKey("mint") && !t.mint.equals(filter.get("mint"))) return;
                        int decimals = decimalsOf(t.mint);
                        // The parsed layout is returned whatever encoding is asked for, with only
                        // mint and tokenAmount (no uiAmountString); Solana parses only for
                        // jsonParsed and adds the account's lamports and owner and the token's
                        // owner and state.
                        accounts.add(map("pubkey", address, "account", map("data", map("parsed", map("info", map(
                            "mint", t.mint, "tokenAmount", map("amount", Long.toString(t.amount), "decimals", decimals,
                                "uiAmount", t.amount / Math.pow(10, decimals))))))));
                    });
                    yield map("value", accounts);
                }
                case "getSignaturesForAddress" -> {
                    String address = address(params, 0);
                    // Entries carry only the signature, without the slot, err and blockTime Solana
                    // gives, and the before and until options are ignored.
                    int limit = params.size() > 1 ? num(obj(params.get(1)).getOrDefault("limit", 1000)).intValue() : 1000;
                    List<Object> list = new ArrayList<>();
                    for (String sig : signaturesByAddress.getOrDefault(address, List.of())) {
                        if (list.size() >= limit) break;
                        list.add(map("signature", sig));
                    }
                    yield list;
                }
                default -> throw new RpcError(-32601, "Method not found");
            };
        } catch (RpcError e) {
            return map("jsonrpc", "2.0", "error", map("code", e.code, "message", e.getMessage()), "id", req.get("id"));
        }
        return map("jsonrpc", "2.0", "result", result, "id", req.get("id"));
    }

    static String address(List<Object> params, int i) {
        String a = params.size() > i ? str(params.get(i)) : "";
        byte[] b;
        try { b = Base58.decode(a); } catch (IllegalArgumentException e) { b = new byte[0]; }
        if (b.length != 32) throw new RpcError(-32602, "Invalid param: Invalid");
        return a;
    }

    static String newBlockhash() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        String hash = Base58.encode(b);
        blockhashes.add(hash);
        return hash;
    }

    /** A parsed legacy message: header, account keys, blockhash, instructions. */
    record Message(byte[] raw, int signers, int readonlySigned, int readonlyUnsigned, List<String> keys, String blockhash, List<Instruction> instructions) {}

    record Instruction(int program, int[] accounts, byte[] data) {}

    static int shortVec(ByteBuffer b) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int x = b.get() & 0xFF;
            value |= (x & 0x7F) << shift;
            if ((x & 0x80) == 0) return value;
        }
    }

    static Message parseMessage(byte[] raw) {
        ByteBuffer b = ByteBuffer.wrap(raw);
        int signers = b.get() & 0xFF;
        // Only legacy messages are read; Solana also accepts version 0 messages, which set this
        // top bit, and they are refused here.
        if ((signers & 0x80) != 0) throw new IllegalArgumentException("versioned messages are not supported");
        int roSigned = b.get() & 0xFF, roUnsigned = b.get() & 0xFF;
        List<String> keys = new ArrayList<>();
        for (int n = shortVec(b); n > 0; n--) keys.add(Base58.encode(bytes(b, 32)));
        String blockhash = Base58.encode(bytes(b, 32));
        List<Instruction> instructions = new ArrayList<>();
        for (int n = shortVec(b); n > 0; n--) {
            int program = b.get() & 0xFF;
            int[] accounts = new int[shortVec(b)];
            for (int i = 0; i < accounts.length; i++) accounts[i] = b.get() & 0xFF;
            instructions.add(new Instruction(program, accounts, bytes(b, shortVec(b))));
        }
        if (b.hasRemaining()) throw new IllegalArgumentException("trailing bytes after the message");
        return new Message(raw, signers, roSigned, roUnsigned, keys, blockhash, instructions);
    }

    static byte[] bytes(ByteBuffer b, int n) { byte[] out = new byte[n]; b.get(out); return out; }

    static String sendTransaction(List<Object> params) {
        String encoding = params.size() > 1 ? str(obj(params.get(1)).getOrDefault("encoding", "base58")) : "base58";
        byte[] tx;
        Message msg;
        List<byte[]> signatures = new ArrayList<>();
        try {
            tx = encoding.equals("base64") ? Base64.getDecoder().decode(str(params.get(0))) : Base58.decode(str(params.get(0)));
            ByteBuffer b = ByteBuffer.wrap(tx);
            for (int n = shortVec(b); n > 0; n--) signatures.add(bytes(b, 64));
            msg = parseMessage(bytes(b, b.remaining()));
        } catch (RuntimeException e) {
            throw new RpcError(-32602, "invalid transaction: failed to deserialize (" + e.getMessage() + ")");
        }
        if (signatures.size() != msg.signers() || msg.keys().size() < msg.signers())
            throw new RpcError(-32602, "invalid transaction: signature count does not match the message header");
        for (int i = 0; i < signatures.size(); i++) {
            if (!Ed25519.verify(Base58.decode(msg.keys().get(i)), msg.raw(), signatures.get(i)))
                throw new RpcError(-32003, "Transaction signature verification failure");
        }
        String signature = Base58.encode(signatures.get(0));
        if (processed.containsKey(signature))
            throw new RpcError(-32002, "Transaction simulation failed: This transaction has already been processed");
        if (!blockhashes.contains(msg.blockhash()))
            throw new RpcError(-32002, "Transaction simulation failed: Blockhash not found");

        // Apply to copies; the ledger takes them only when every instruction succeeded.
        Map<String, Long> lam = new HashMap<>(lamports);
        Map<String, TokenAccount> tokens = new LinkedHashMap<>();
        tokenAccounts.forEach((k, v) -> tokens.put(k, v.copy()));
        String payer = msg.keys().get(0);
        // Only the base fee is charged; compute-budget instructions, which set a priority fee on
        // Solana, fall to the unsupported branch below and fail the whole transaction.
        long fee = SIGNATURE_FEE * msg.signers();
        if (lam.getOrDefault(payer, 0L) == 0L)
            throw new RpcError(-32002, "Transaction simulation failed: Attempt to debit an account but found no record of a prior credit.");
        if (lam.get(payer) < fee) throw new RpcError(-32002, "Transaction simulation failed: Insufficient funds for fee");
        lam.put(payer, lam.get(payer) - fee);
        Swap swap = null;
        for (int i = 0; i < msg.instructions().size(); i++) {
            Instruction ix = msg.instructions().get(i);
            String program = msg.keys().get(ix.program());
            ByteBuffer d = ByteBuffer.wrap(ix.data()).order(ByteOrder.LITTLE_ENDIAN);
            String failure;
            if (program.equals(SYSTEM_PROGRAM) && ix.data().length == 12 && d.getInt(0) == 2 && ix.accounts().length >= 2) {
                failure = !isSigner(msg, ix.accounts()[0]) ? "missing required signature for instruction"
                    : transfer(lam, msg.keys().get(ix.accounts()[0]), msg.keys().get(ix.accounts()[1]), d.getLong(4));
            } else if ((program.equals(TOKEN_PROGRAM) || program.equals(TOKEN_2022)) && ix.data().length == 1 && ix.data()[0] == 9
                && ix.accounts().length >= 3) {
                // Only the token owner may close an account here; the SPL token program also
                // accepts the account's close authority when one is set.
                failure = !isSigner(msg, ix.accounts()[2]) ? "missing required signature for instruction"
                    : closeAccount(lam, tokens, program, msg.keys().get(ix.accounts()[0]), msg.keys().get(ix.accounts()[1]), msg.keys().get(ix.accounts()[2]));
            } else if (program.equals(JUPITER_PROGRAM)) {
                // No Jupiter instruction is executed: the whole message must equal one that
                // buildSwap returned for this payer, and the amounts recorded then are applied,
                // while Jupiter's program runs the route on chain.
                swap = builtSwaps.get(Base64.getEncoder().encodeToString(msg.raw()));
                failure = swap == null || !swap.user().equals(payer) ? "this swap was not built by /swap/v1/swap for this wallet"
                    : applySwap(lam, tokens, swap);
            } else {
                failure = "unsupported instruction for program " + program;
            }
            if (failure != null) throw new RpcError(-32002, "Transaction simulation failed: Error processing Instruction " + i + ": " + failure);
        }
        lamports.clear(); lamports.putAll(lam);
        tokenAccounts.clear(); tokenAccounts.putAll(tokens);
        if (swap != null) builtSwaps.remove(Base64.getEncoder().encodeToString(msg.raw()));
        record(signature, new LinkedHashSet<>(msg.keys()));
        return signature;
    }

    static boolean isSigner(Message msg, int index) { return index < msg.signers(); }

    static void record(String signature, Set<String> addresses) {
        processed.put(signature, slot++);
        for (String a : addresses) signaturesByAddress.computeIfAbsent(a, k -> new ArrayList<>()).add(0, signature);
    }

    /** Moves lamports from one address to another (or out of the ledger's SOL accounts, when to is null). */
    static String transfer(Map<String, Long> lam, String from, String to, long amount) {
        long have = lam.getOrDefault(from, 0L);
        if (amount < 0 || have < amount) return "insufficient lamports " + have + ", need " + amount;
        lam.put(from, have - amount);
        if (to != null) lam.merge(to, amount, Long::sum);
        return null;
    }

    static String closeAccount(Map<String, Long> lam, Map<String, TokenAccount> tokens, String program, String account, String destination, String authority) {
        TokenAccount t = tokens.get(account);
        if (t == null || !t.program.equals(program)) return "invalid account data for instruction";
        if (!t.owner.equals(authority)) return "owner does not match";
        if (t.amount != 0) return "non-native account can only be closed if its balance is zero";
        tokens.remove(account);
        lam.merge(destination, t.rent, Long::sum);
        return null;
    }

    static String applySwap(Map<String, Long> lam, Map<String, TokenAccount> tokens, Swap s) {
        if (s.inMint().equals(SOL_MINT)) {
            String failure = transfer(lam, s.user(), null, s.inAmount());  // SOL goes into the route's pools
            if (failure != null) return failure;
        } else {
            TokenAccount from = tokens.get(tokenAccountAddress(s.user(), s.inMint()));
            if (from == null || from.amount < s.inAmount()) return "insufficient funds (token balance " + (from == null ? 0 : from.amount) + ", need " + s.inAmount() + ")";
            from.amount -= s.inAmount();
        }
        if (s.outMint().equals(SOL_MINT)) {
            lam.merge(s.user(), s.outAmount(), Long::sum);
        } else {
            String address = tokenAccountAddress(s.user(), s.outMint());
            if (!tokens.containsKey(address)) {
                String failure = transfer(lam, s.user(), null, TOKEN_ACCOUNT_RENT);  // a new token account holds its rent
                if (failure != null) return "cannot pay token account rent: " + failure;
                tokens.put(address, new TokenAccount(s.user(), s.outMint(), tokenProgramOf(s.outMint()), 0, TOKEN_ACCOUNT_RENT));
            }
            tokens.get(address).amount += s.outAmount();
        }
        return null;
    }

    /** The stand-in's token account address of (owner, mint): a hash of both, the role an associated token account plays. */
    static String tokenAccountAddress(String owner, String mint) {
        return Base58.encode(sha256(Base58.decode(owner), Base58.decode(tokenProgramOf(mint)), Base58.decode(mint)));
    }

    static String tokenProgramOf(String mint) {
        return "2022".equals(str(token(mint).getOrDefault("program", ""))) ? TOKEN_2022 : TOKEN_PROGRAM;
    }

    // ── Jupiter, CoinGecko, DeFiLlama, DexScreener ───────────────────────────────────────────────────

    static Map<String, Object> token(String mint) { return obj(obj(data.get("tokens")).getOrDefault(mint, Map.of())); }

    static double priceOf(String mint) { return num(token(mint).getOrDefault("usdPrice", 0)).doubleValue(); }

    static int decimalsOf(String mint) { return num(token(mint).getOrDefault("decimals", 0)).intValue(); }

    /**
     * Each entry holds only usdPrice; Jupiter's price API also returns fields such as decimals and
     * the 24h price change.
     */
    static Object jupiterPrices(Map<String, String> q) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String mint : q.getOrDefault("ids", "").split(",")) {
            if (priceOf(mint.trim()) > 0) out.put(mint.trim(), map("usdPrice", priceOf(mint.trim())));
        }
        return out;
    }

    /** Price-based quote: the route fee, then a constant-product impact on each non-SOL side's deepest pair. */
    static long quoteOut(String in, String out, long amount) {
        double usd = amount / Math.pow(10, decimalsOf(in)) * priceOf(in) * (1 - SWAP_FEE);
        for (String mint : List.of(in, out)) {
            double depth = deepestLiquidity(mint) / 2;
            if (!mint.equals(SOL_MINT) && depth > 0) usd = usd * depth / (depth + usd);
        }
        return (long) Math.floor(usd / priceOf(out) * Math.pow(10, decimalsOf(out)));
    }

    static double deepestLiquidity(String mint) {
        double best = 0;
        for (Object o : arr(data.get("pairs"))) {
            Map<String, Object> p = obj(o);
            if ("solana".equals(p.get("chainId")) && (mint.equals(p.get("base")) || mint.equals(p.get("quote"))))
                best = Math.max(best, num(p.get("liquidityUsd")).doubleValue());
        }
        return best;
    }

    static Reply quote(Map<String, String> q) {
        String in = q.getOrDefault("inputMint", ""), out = q.getOrDefault("outputMint", "");
        long amount;
        try { amount = Long.parseLong(q.getOrDefault("amount", "")); } catch (NumberFormatException e) { amount = 0; }
        if (amount <= 0) return new Reply(400, map("error", "amount must be a positive integer", "errorCode", "INVALID_AMOUNT"));
        if (in.equals(out)) return new Reply(400, map("error", "Input and output mints are not allowed to be equal", "errorCode", "CIRCULAR_ARBITRAGE_IS_DISABLED"));
        for (String mint : List.of(in, out)) {
            if (priceOf(mint) <= 0) return new Reply(400, map("error", "The token " + mint + " is not tradable", "errorCode", "TOKEN_NOT_TRADABLE"));
        }
        long outAmount = quoteOut(in, out, amount);
        if (outAmount <= 0) return new Reply(400, map("error", "No routes found for the input and output mints", "errorCode", "COULD_NOT_FIND_ANY_ROUTE"));
        // The quote holds only mints, amounts and slippageBps; a Jupiter quote also carries
        // otherAmountThreshold, swapMode, priceImpactPct and routePlan.
        return new Reply(200, map("inputMint", in, "inAmount", Long.toString(amount), "outputMint", out,
            "outAmount", Long.toString(outAmount), "slippageBps", Integer.parseInt(q.getOrDefault("slippageBps", "50"))));
    }

    /** Builds the unsigned legacy swap transaction for the user, and remembers it for the ledger. */
    static Reply buildSwap(Map<String, Object> body) {
        Map<String, Object> quote = obj(body.get("quoteResponse"));
        String user = str(body.get("userPublicKey"));
        String in = str(quote.get("inputMint")), out = str(quote.get("outputMint"));
        long inAmount, outAmount;
        try {
            address(List.of(user), 0);
            inAmount = Long.parseLong(str(quote.get("inAmount")));
            outAmount = Long.parseLong(str(quote.get("outAmount")));
        } catch (RuntimeException e) {
            return new Reply(400, map("error", "Invalid userPublicKey or quoteResponse", "errorCode", "INVALID_REQUEST"));
        }
        if (in.equals(out) || priceOf(in) <= 0 || priceOf(out) <= 0 || inAmount <= 0 || outAmount <= 0 || outAmount > quoteOut(in, out, inAmount))
            return new Reply(400, map("error", "The quote is no longer valid; request a new one", "errorCode", "INVALID_QUOTE"));
        List<String> keys = List.of(user, tokenAccountAddress(user, in), tokenAccountAddress(user, out), in, out, JUPITER_PROGRAM, TOKEN_PROGRAM);
        ByteBuffer data = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN);
        data.put(sha256("global:route".getBytes(StandardCharsets.UTF_8)), 0, 8).putLong(inAmount).putLong(outAmount)
            .putShort((short) num(quote.getOrDefault("slippageBps", 50)).intValue()).put((byte) 0);
        // Always a legacy message with one signer, one instruction and a fresh blockhash; Jupiter
        // returns a version 0 transaction unless asLegacyTransaction is set, and that and the
        // other request options are ignored here.
        ByteBuffer msg = ByteBuffer.allocate(3 + 1 + 32 * keys.size() + 32 + 1 + 1 + 1 + 6 + 1 + 27);
        msg.put((byte) 1).put((byte) 0).put((byte) 4).put((byte) keys.size());
        for (String k : keys) msg.put(Base58.decode(k));
        msg.put(Base58.decode(newBlockhash()));
        msg.put((byte) 1).put((byte) 5).put((byte) 6).put(new byte[] {0, 1, 2, 3, 4, 6}).put((byte) 27).put(data.array());
        byte[] message = msg.array();
        builtSwaps.put(Base64.getEncoder().encodeToString(message), new Swap(user, in, out, inAmount, outAmount));
        byte[] tx = new byte[1 + 64 + message.length];
        tx[0] = 1;
        System.arraycopy(message, 0, tx, 65, message.length);
        // Only swapTransaction is returned; Jupiter also sends lastValidBlockHeight and
        // prioritizationFeeLamports.
        return new Reply(200, map("swapTransaction", Base64.getEncoder().encodeToString(tx)));
    }

    static Object coingeckoPrices(Map<String, String> q) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String id : q.getOrDefault("ids", "").split(",")) {
            obj(data.get("tokens")).forEach((mint, t) -> {
                if (!id.trim().equals(obj(t).get("coingeckoId"))) return;
                Map<String, Object> quotes = new LinkedHashMap<>();
                for (String vs : q.getOrDefault("vs_currencies", "").split(",")) {
                    // Only usd is answered, so other vs_currencies leave an empty object for the
                    // id; CoinGecko prices in many currencies.
                    if (vs.trim().equalsIgnoreCase("usd")) quotes.put("usd", priceOf(mint));
                }
                out.put(id.trim(), quotes);
            });
        }
        return out;
    }

    static Object pools() {
        List<Object> list = new ArrayList<>();
        for (Object o : arr(data.get("pools"))) {
            Map<String, Object> p = obj(o);
            // Each pool keeps these five fields only; DeFiLlama's pools also carry the pool id and
            // the parts of the APY, among others.
            list.add(map("chain", p.get("chain"), "project", p.get("project"), "symbol", p.get("symbol"), "apy", p.get("apy"), "tvlUsd", p.get("tvlUsd")));
        }
        return map("status", "success", "data", list);
    }

    /** DexScreener: every pair whose base or quote token is one of the (at most 30) requested addresses. */
    static Object dexPairs(String csv) {
        Set<String> wanted = new HashSet<>();
        for (String a : URLDecoder.decode(csv, StandardCharsets.UTF_8).split(",")) if (wanted.size() < 30 && !a.isBlank()) wanted.add(a.trim());
        List<Object> list = new ArrayList<>();
        for (Object o : arr(data.get("pairs"))) {
            Map<String, Object> p = obj(o);
            if (!wanted.contains(str(p.get("base"))) && !wanted.contains(str(p.get("quote")))) continue;
            String base = str(p.get("base"));
            // A pair here lacks the dexId, pairAddress, quoteToken and priceNative that
            // DexScreener returns, and priceUsd is the base token's data price, not one computed
            // from the pair.
            list.add(map("chainId", p.get("chainId"),
                "url", "https://dexscreener.com/" + p.get("chainId") + "/" + str(p.get("pairAddress")).toLowerCase(Locale.ROOT),
                "baseToken", map("address", base, "name", token(base).get("name"), "symbol", token(base).get("symbol")),
                "priceUsd", java.math.BigDecimal.valueOf(priceOf(base)).toPlainString(),
                "txns", p.get("txns"), "volume", map("h24", p.get("volumeH24")), "priceChange", p.get("priceChange"),
                "liquidity", map("usd", p.get("liquidityUsd"))));
        }
        return map("schemaVersion", "1.0.0", "pairs", list);
    }

    static Object boosts() {
        List<Map<String, Object>> sorted = new ArrayList<>();
        for (Object o : arr(data.get("boosts"))) sorted.add(obj(o));
        sorted.sort(Comparator.comparingDouble(b -> -num(b.get("totalAmount")).doubleValue()));
        List<Object> list = new ArrayList<>();
        // Entries hold only chainId and tokenAddress; DexScreener also returns url, amounts and
        // descriptive links.
        for (Map<String, Object> b : sorted) list.add(map("chainId", b.get("chainId"), "tokenAddress", b.get("tokenAddress")));
        return list;
    }

    // ── Telegram, GitHub ─────────────────────────────────────────────────────────────────────────────

    static Reply telegram(String token, String method, Map<String, String> q, String body) {
        // Any token of this shape and any chat_id are accepted, and an unknown chat counts 1
        // member; the Bot API rejects unknown tokens with 401 and unknown chats with 400.
        if (!token.matches("\\d+:[A-Za-z0-9_-]{20,}")) return new Reply(401, map("ok", false, "error_code", 401, "description", "Unauthorized"));
        Map<String, Object> params = new LinkedHashMap<>(q);
        if (body.trim().startsWith("{")) params.putAll(obj(Json.parse(body)));
        else if (!body.isBlank()) params.putAll(query(body));
        String chat = params.get("chat_id") == null ? "" : (params.get("chat_id") instanceof Number n ? Long.toString(n.longValue()) : str(params.get("chat_id")).trim());
        if (chat.isEmpty()) return new Reply(400, map("ok", false, "error_code", 400, "description", "Bad Request: chat_id is empty"));
        switch (method) {
            case "sendMessage" -> {
                String text = str(params.getOrDefault("text", "")).trim();
                if (text.isEmpty()) return new Reply(400, map("ok", false, "error_code", 400, "description", "Bad Request: message text is empty"));
                if (text.length() > 4096) return new Reply(400, map("ok", false, "error_code", 400, "description", "Bad Request: message is too long"));
                List<Map<String, Object>> chatPosts = posts.computeIfAbsent(chat, k -> new ArrayList<>());
                long messageId = chatPosts.size() + 1;
                chatPosts.add(map("message_id", messageId, "text", text, "reply_markup", params.get("reply_markup")));
                // result holds only message_id, and ids count from 1 in each chat; the Bot API
                // returns the whole Message, with date, chat and text.
                return new Reply(200, map("ok", true, "result", map("message_id", messageId)));
            }
            case "getChatMemberCount" -> {
                return new Reply(200, map("ok", true, "result", num(obj(data.get("telegramMembers")).getOrDefault(chat, 1)).intValue()));
            }
            default -> { return new Reply(404, map("ok", false, "error_code", 404, "description", "Not Found")); }
        }
    }

    static Reply workflowRuns(String repo, Map<String, String> q) {
        List<Object> runs = null;
        for (Map.Entry<String, Object> e : obj(data.get("githubRuns")).entrySet()) if (e.getKey().equalsIgnoreCase(repo)) runs = arr(e.getValue());
        if (runs == null) return new Reply(404, map("message", "Not Found", "status", "404"));
        List<Map<String, Object>> sorted = new ArrayList<>();
        for (Object o : runs) sorted.add(obj(o));
        sorted.sort(Comparator.comparing((Map<String, Object> r) -> str(r.get("updated_at"))).reversed());
        // per_page is clamped to 1–100 as GitHub does, but page is ignored, and each run keeps
        // four fields, without the id or head_branch GitHub sends.
        int perPage = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("per_page", "30"))));
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> r : sorted.subList(0, Math.min(perPage, sorted.size())))
            page.add(map("name", r.get("name"), "status", r.get("status"), "conclusion", r.get("conclusion"), "updated_at", r.get("updated_at")));
        return new Reply(200, map("total_count", sorted.size(), "workflow_runs", page));
    }

    /** A repo's releases from the data, newest first by publication. */
    static List<Map<String, Object>> releases(String repo) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : obj(data.get("githubReleases")).entrySet())
            if (e.getKey().equalsIgnoreCase(repo)) for (Object o : arr(e.getValue())) list.add(obj(o));
        list.sort(Comparator.comparing((Map<String, Object> r) -> str(r.get("published_at"))).reversed());
        return list;
    }

    /** GitHub's releases list: every release, newest first. */
    static Reply releaseList(String repo) {
        List<Object> list = new ArrayList<>();
        // Every release comes in one reply; GitHub pages releases 30 at a time by default, and its
        // releases and assets carry more fields, such as id and size.
        for (Map<String, Object> r : releases(repo)) list.add(release(repo, r));
        return new Reply(200, list);
    }

    /** One release in GitHub's shape; its assets are files under github.com's release downloads. */
    static Map<String, Object> release(String repo, Map<String, Object> r) {
        List<Object> assets = new ArrayList<>();
        for (Object name : arr(r.getOrDefault("assets", List.of())))
            assets.add(map("name", name, "browser_download_url", "https://github.com/" + repo + "/releases/download/" + r.get("tag_name") + "/" + name));
        return map("tag_name", r.get("tag_name"), "body", r.get("body"), "draft", Boolean.TRUE.equals(r.get("draft")),
                "prerelease", Boolean.TRUE.equals(r.get("prerelease")), "published_at", r.get("published_at"), "assets", assets);
    }

    /** A release file: a small zip made from the release (its tag and notes), so its bytes follow the data. */
    static Reply releaseFile(String repo, String tag, String name) throws IOException {
        for (Map<String, Object> r : releases(repo)) {
            if (!tag.equals(r.get("tag_name")) || !arr(r.getOrDefault("assets", List.of())).contains(name)) continue;
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("RELEASE.txt"));
                zip.write((repo + " " + tag + "\n" + str(r.get("body")) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return new Reply(200, bytes.toByteArray());
        }
        return new Reply(404, map("message", "Not Found"));
    }

    // ── AI providers (no model: a short answer derived from the prompt) ──────────────────────────────

    static Reply chatCompletion(String auth, String body, double riskWeight, String unauthorized) {
        // Any non-blank bearer token passes and only the last system and user messages are read;
        // OpenAI-style chat completions also include id, model, usage and finish_reason.
        if (auth == null || auth.replaceFirst("(?i)^Bearer\\s*", "").isBlank())
            return new Reply(401, map("error", map("message", unauthorized, "code", 401)));
        String system = "", user = "";
        for (Object o : arr(obj(Json.parse(body)).get("messages"))) {
            Map<String, Object> m = obj(o);
            if ("system".equals(m.get("role"))) system = str(m.get("content"));
            if ("user".equals(m.get("role"))) user = str(m.get("content"));
        }
        String content = answer(system, user, riskWeight);
        return new Reply(200, map("choices", List.of(map("message", map("role", "assistant", "content", content)))));
    }

    /**
     * Only the key query parameter is checked, and any non-blank one passes; Gemini also accepts
     * the key in the x-goog-api-key header, checks it, and reads systemInstruction, which is
     * ignored here.
     */
    static Reply gemini(String key, String body) {
        if (key == null || key.isBlank())
            return new Reply(400, map("error", map("code", 400, "message", "API key not valid. Please pass a valid API key.", "status", "INVALID_ARGUMENT")));
        StringBuilder prompt = new StringBuilder();
        for (Object c : arr(obj(Json.parse(body)).get("contents")))
            for (Object p : arr(obj(c).get("parts"))) prompt.append(str(obj(p).getOrDefault("text", "")));
        String text = answer("", prompt.toString(), 0.5);
        return new Reply(200, map("candidates", List.of(map("content", map("parts", List.of(map("text", text)))))));
    }

    static final Pattern ROUTE = Pattern.compile("- (\\S+) \\([^)]*\\): ROI=(\\d+)/99, Risk=(\\d+)/100, APY=(-?[\\d.]+)%, 5m=([+-]?[\\d.]+)%, Liq=\\$([\\d.]+)M");
    static final Set<String> STOP_WORDS = Set.of("the", "and", "how", "can", "you", "for", "get", "what", "much", "does", "with", "why", "are", "this", "that", "from", "who");
    static final Pattern TAKEAWAY = Pattern.compile("token (\\S+): 5m ([+-]?[\\d.]+)%, 1h ([+-]?[\\d.]+)%, Liq \\$(\\S+), 24h Vol \\$(\\S+), (\\d+)% buy pressure");

    /**
     * A council prompt gets a JSON vote for the route with the best ROI less riskWeight x risk (each provider weighs
     * risk differently); a signal prompt gets a one-line takeaway from its numbers; a support question gets the
     * system prompt's fact that shares most words with it.
     */
    static String answer(String system, String prompt, double riskWeight) {
        if (prompt.contains("\"action\"")) {
            Matcher m = ROUTE.matcher(prompt);
            String best = null, action = "HOLD", symbol = "SOL", reason = "No audited routes offered; holding SOL";
            double bestScore = Double.NEGATIVE_INFINITY;
            while (m.find()) {
                double score = Integer.parseInt(m.group(2)) - riskWeight * Integer.parseInt(m.group(3));
                if (best != null && score <= bestScore) continue;
                best = m.group(1); bestScore = score; symbol = best;
                double apy = Double.parseDouble(m.group(4)), change5m = Double.parseDouble(m.group(5));
                action = apy > 0 ? "STAKE_LST" : change5m > 0.2 ? "QUANT_BUY" : "SHIELD_USDC";
                reason = "ROI " + m.group(2) + "/99, risk " + m.group(3) + "/100, APY " + m.group(4) + "%, 5m " + m.group(5) + "%, liquidity $" + m.group(6) + "M";
            }
            return Json.write(map("action", action, "symbol", symbol, "reason", reason));
        }
        Matcher t = TAKEAWAY.matcher(prompt);
        if (t.find()) {
            boolean up = Double.parseDouble(t.group(3)) > 0 && Integer.parseInt(t.group(6)) >= 50;
            return t.group(1) + " 1h " + t.group(3) + "% with " + t.group(6) + "% buyers on $" + t.group(4)
                + " liquidity: " + (up ? "momentum building, size small." : "momentum fading, stay patient.");
        }
        if (!system.isBlank()) {
            Matcher mode = Pattern.compile("current mode: ([^)]*)\\)").matcher(system);
            String facts = system.contains("Key facts:") ? system.substring(system.indexOf("Key facts:") + 10) : system;
            String bestFact = null;
            int bestHits = 0;
            for (String fact : facts.split("[;.]\\s")) {
                int hits = 0;
                for (String w : prompt.toLowerCase(Locale.ROOT).split("\\W+"))
                    if (w.length() > 2 && !STOP_WORDS.contains(w) && fact.toLowerCase(Locale.ROOT).contains(w)) hits++;
                if (bestFact == null || hits > bestHits) { bestFact = fact.trim(); bestHits = hits; }
            }
            return (mode.find() ? "In " + mode.group(1) + " mode: " : "") + (bestHits > 0 ? bestFact : "I can help with that. " + bestFact) + ".";
        }
        String[] words = prompt.trim().split("\\s+");
        return "Noted: " + String.join(" ", java.util.Arrays.copyOf(words, Math.min(words.length, 16))).trim();
    }

    // ── funding and inspection (stand-in only) ───────────────────────────────────────────────────────

    static Reply fund(Map<String, Object> req) {
        String address;
        try { address = address(List.of(str(req.get("address"))), 0); } catch (RpcError e) {
            return new Reply(400, map("error", "address must be a Base58 Solana address"));
        }
        long lam = req.get("lamports") == null ? 0 : num(req.get("lamports")).longValue();
        String mint = req.get("mint") == null ? null : str(req.get("mint"));
        long amount = req.get("amount") == null ? 0 : num(req.get("amount")).longValue();
        if (lam < 0 || amount < 0 || (lam == 0 && (mint == null || amount == 0)) || (mint != null && priceOf(mint) <= 0))
            return new Reply(400, map("error", "give lamports > 0, or a known mint and amount > 0"));
        Set<String> touched = new LinkedHashSet<>(List.of(address));
        if (lam > 0) lamports.merge(address, lam, Long::sum);
        if (mint != null && amount > 0) {
            String account = tokenAccountAddress(address, mint);
            tokenAccounts.computeIfAbsent(account, k -> new TokenAccount(address, mint, tokenProgramOf(mint), 0, TOKEN_ACCOUNT_RENT)).amount += amount;
            touched.add(account);
        }
        byte[] sig = new byte[64];
        RANDOM.nextBytes(sig);
        String signature = Base58.encode(sig);
        record(signature, touched);
        return new Reply(200, map("signature", signature, "address", address, "lamports", lamports.getOrDefault(address, 0L)));
    }

    static Object state() {
        List<Object> accounts = new ArrayList<>();
        tokenAccounts.forEach((a, t) -> accounts.add(map("address", a, "owner", t.owner, "mint", t.mint, "amount", t.amount)));
        Map<String, Object> telegram = new LinkedHashMap<>();
        posts.forEach((chat, list) -> telegram.put(chat, map("count", list.size(), "posts", list)));
        return map("balances", new LinkedHashMap<String, Object>(lamports), "tokenAccounts", accounts, "telegram", telegram,
            "transactions", processed.size());
    }

    // ── small helpers: JSON, Base58, Ed25519 verification, hashing ───────────────────────────────────

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new IllegalArgumentException("expected a JSON object");
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) {
        if (o instanceof List) return (List<Object>) o;
        throw new IllegalArgumentException("expected a JSON array");
    }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    static Number num(Object o) { return o instanceof Number n ? n : Double.parseDouble(str(o)); }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) d.update(p);
            return d.digest();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static final class Ed25519 {
        private static final byte[] X509_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

        /** The JDK's own Ed25519 (SunEC, Java 15+), asked for by name so Conscrypt in a test JVM is not used. */
        static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
            try {
                Provider sunEc = Security.getProvider("SunEC");
                byte[] encoded = new byte[44];
                System.arraycopy(X509_PREFIX, 0, encoded, 0, 12);
                System.arraycopy(publicKey, 0, encoded, 12, 32);
                KeyFactory kf = sunEc == null ? KeyFactory.getInstance("Ed25519") : KeyFactory.getInstance("Ed25519", sunEc);
                Signature s = sunEc == null ? Signature.getInstance("Ed25519") : Signature.getInstance("Ed25519", sunEc);
                s.initVerify(kf.generatePublic(new X509EncodedKeySpec(encoded)));
                s.update(message);
                return s.verify(signature);
            } catch (Exception e) {
                return false;
            }
        }
    }

    static final class Base58 {
        private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        private static final BigInteger BASE = BigInteger.valueOf(58);

        static String encode(byte[] in) {
            StringBuilder s = new StringBuilder();
            for (BigInteger n = new BigInteger(1, in); n.signum() > 0; ) {
                BigInteger[] qr = n.divideAndRemainder(BASE);
                s.append(ALPHABET.charAt(qr[1].intValue()));
                n = qr[0];
            }
            for (int i = 0; i < in.length && in[i] == 0; i++) s.append('1');
            return s.reverse().toString();
        }

        static byte[] decode(String in) {
            BigInteger n = BigInteger.ZERO;
            int zeros = 0;
            while (zeros < in.length() && in.charAt(zeros) == '1') zeros++;
            for (char c : in.toCharArray()) {
                int digit = ALPHABET.indexOf(c);
                if (digit < 0) throw new IllegalArgumentException("invalid Base58 character '" + c + "'");
                n = n.multiply(BASE).add(BigInteger.valueOf(digit));
            }
            byte[] b = n.toByteArray();
            int skip = b.length > 1 && b[0] == 0 ? 1 : (n.signum() == 0 ? b.length : 0);
            byte[] out = new byte[zeros + b.length - skip];
            System.arraycopy(b, skip, out, zeros, b.length - skip);
            return out;
        }
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing characters in JSON at " + p.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String key = string();
                    ws(); expect(':');
                    m.put(key, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected character in JSON at " + start);
            return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' in JSON at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof String str) {
                b.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(b, l.get(k)); }
                b.append(']');
            } else if (v instanceof Double d && (d.isNaN() || d.isInfinite())) b.append("null");
            else b.append(v);
        }
    }
}
