/*
 * Part of the stand-in SKF library (see skf.c), shared with the stand-in key generator
 * (../keygen/keygen.c): a minimal DER reader.
 */
#ifndef STANDIN_DER_H
#define STANDIN_DER_H
#include <stddef.h>

/* reads one TLV of the given tag (short or 1-2 byte long form); returns the value, advances *p */
static const unsigned char *der_get(const unsigned char **p, const unsigned char *end, unsigned char tag, size_t *len)
{
    const unsigned char *q = *p;
    size_t l;
    if (end - q < 2 || *q++ != tag) return NULL;
    l = *q++;
    if (l & 0x80) {
        int nb = l & 0x7f;
        if (nb < 1 || nb > 2 || end - q < nb) return NULL;
        for (l = 0; nb--;) l = (l << 8) | *q++;
    }
    if ((size_t)(end - q) < l) return NULL;
    *len = l; *p = q + l;
    return q;
}
#endif
