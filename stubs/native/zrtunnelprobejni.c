/*
 * Stand-in for libzrtunnelprobejni.so, the probe natives of com.valsalia.android.carry.TunnelProbes
 * in the :tunnel process: the probes of probes.h.
 */
#define PROBES Java_com_valsalia_android_carry_TunnelProbes
#include "probes.h"
