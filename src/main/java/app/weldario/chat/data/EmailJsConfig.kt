package app.weldario.chat.data

/**
 * EmailJS credentials and endpoint.
 */
object EmailJsConfig {
    const val SERVICE_ID = "YOUR_SERVICE_ID"
    const val TEMPLATE_ID = "YOUR_TEMPLATE_ID"
    const val PUBLIC_KEY = "YOUR_PUBLIC_KEY"
    /**
     * EmailClient posts a JSON body with the three IDs above to this URL. The JVM property
     * emailjs.url, when set, replaces it.
     */
    val API_URL: String
        get() = System.getProperty("emailjs.url") ?: "https://api.emailjs.com/api/v1.0/email/send"
}
