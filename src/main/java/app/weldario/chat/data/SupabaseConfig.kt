package app.weldario.chat.data

/**
 * Supabase project URL and anon key.
 */
object SupabaseConfig {
    private const val ANON_KEY = "YOUR_SUPABASE_ANON_KEY"

    /**
     * The "/rest/v1/…" paths are appended to this URL. The JVM property supabase.url, when set,
     * points it elsewhere (tests and the local stand-in); on a device it is absent.
     */
    val BASE: String
        get() = System.getProperty("supabase.url") ?: "https://YOUR_PROJECT.supabase.co"

    /** Every request carries the anon key both as apikey and as the bearer token. */
    val HEADERS: Map<String, String> = mapOf(
        "apikey" to ANON_KEY,
        "Authorization" to "Bearer $ANON_KEY",
    )
}
