/*
 * Lists three external language-model providers, each with a display label, free-tier hint and
 * signup URL. GROQ's key is the one the support bot reads.
 */
package com.lorvador.app.data.remote

/**
 * Free-tier external LLM providers for the AI Council.
 */
enum class ExternalAiProvider(val label: String, val freeTierHint: String, val signupUrl: String) {
    GROQ("Groq LPU (Llama 3.3 70B)", "Free ultra-fast LPU tier", "https://console.groq.com/keys"),
    GEMINI("Google Gemini 2.5 Flash", "Free AI Studio tier", "https://aistudio.google.com/apikey"),
    OPENROUTER("OpenRouter (:free Models)", "Free open-weight router", "https://openrouter.ai/keys")
}
