/*
 * Vendor families that DeviceBrandHelper.detect can return, with GENERIC as the fallback.
 */
package br.com.sybenor.agent

enum class DeviceBrand {
    SAMSUNG,
    REALME_OPPO,
    XIAOMI,
    MOTOROLA,
    GENERIC
}
