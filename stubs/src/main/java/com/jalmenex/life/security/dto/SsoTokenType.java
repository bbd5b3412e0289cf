// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: only what the Clickbox code calls.
package com.jalmenex.life.security.dto;

public enum SsoTokenType {
    JWT
}
