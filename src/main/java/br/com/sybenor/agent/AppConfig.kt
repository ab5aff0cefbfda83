/*
 * Holds the constant base URLs BASE_URL and GESTOR_BASE_URL.
 */
package br.com.sybenor.agent

object AppConfig {
    const val BASE_URL = "https://agent.fleetapp.example/agent_php/"
    const val GESTOR_BASE_URL = "https://gestorweb.fleetapp.example/"
}
