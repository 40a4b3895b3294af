// Stand-in for the MuPDF renderer's link type (the native renderer is not rebuilt here):
// PageView only names it.
package com.artifex.mupdfdemo;

public class LinkInfo {
}
