/*
 * Reads packets from a p1.r_2 input into a reusable buffer, parses each one with d_2.d and passes
 * it to f together with its arrival time. Every packet f returns up to a cut-off time is then fed
 * into a. Under lock e, a(l, m) or i() set k, and a later read applies the pending l and m instead
 * of draining. i and j can be preset through k and j before the first packet; otherwise they are
 * taken from it. i, l and m use -9223372036854775807 as unset, and j uses -1.
 */
package d1;

import N0.E_2;

import android.os.SystemClock;

import e1.k_2;

import java.io.IOException;

import p1.M_2;
import p1.N_2;

import x4.p_2;

public final class c_2 implements p1.q_2 {
    public p1.s_2 g;
    public boolean h;
    public boolean k;
    public final int d;
    public final k_2 a;
    public final E_2 b;
    public final E_2 c;
    public final Object e;
    public final f_2 f;
    public volatile long i;
    public volatile int j;
    public long l;
    public long m;

    public c_2(g_2 g_, int d) {
        this.d = d;
        a = (k_2) p_2.q(new e1.a_2().a(g_));
        b = new E_2(65507);
        c = new E_2();
        e = new Object();
        f = new f_2();
        i = -9223372036854775807L;
        j = -1;
        l = -9223372036854775807L;
        m = -9223372036854775807L;
    }

    // Cut-off time passed to the packet queue: 30 ms before the given time.
    public static long g(long l) {
        return l - 30L;
    }

    @Override
    public void a(long l, long m) {
        synchronized (e) {
            if (!k) {
                k = true;
            }
            this.l = l;
            this.m = m;
        }
    }

    @Override
    public void b(p1.s_2 g) {
        a.d(g, d);
        g.l();
        g.u(new N_2.b_2(-9223372036854775807L));
        this.g = g;
    }

    @Override
    public boolean d(p1.r_2 r_) {
        throw new UnsupportedOperationException("RTP packets are transmitted in a packet stream do not support sniffing.");
    }

    @Override
    public int e(p1.r_2 r_, M_2 m_) throws IOException {
        p_2.q(this.g);
        // Reads at most 65507 bytes, the size b was built with. A -1 is passed through, and an
        // empty read returns 0 without parsing.
        int read = r_.read(b.f(), 0, 65507);
        if (read == -1) {
            return -1;
        }
        if (read == 0) {
            return 0;
        }
        b.f0(0);
        b.e0(read);
        d_2 d_ = d_2.d(b);
        if (d_ == null) {
            return 0;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // For example, at elapsedRealtime 10000 the cut-off is 9970.
        long g = g(elapsedRealtime);
        f.d(d_, elapsedRealtime);
        d_2 d_1 = f.e(g);
        if (d_1 == null) {
            return 0;
        }
        // Runs only on the first packet that f returns, so values set by k or j after that are
        // never read.
        if (!h) {
            if (i == -9223372036854775807L) {
                i = d_1.h;
            }
            if (j == -1) {
                j = d_1.g;
            }
            a.c(i, j);
            h = true;
        }
        synchronized (e) {
            // While k is set nothing is drained, and if l or m is still unset, as after i(),
            // packets stay in f until a(l, m) supplies both.
            if (k) {
                if (l != -9223372036854775807L && m != -9223372036854775807L) {
                    f.f();
                    a.a(l, m);
                    k = false;
                    l = -9223372036854775807L;
                    m = -9223372036854775807L;
                }
            } else {
                // Copies each packet's k into c before handing it to a, and stops when f returns
                // null for the current cut-off.
                do {
                    c.c0(d_1.k);
                    a.b(c, d_1.h, d_1.g, d_1.e);
                    d_1 = f.e(g);
                } while (d_1 != null);
            }
        }
        return 0;
    }

    public boolean h() {
        return h;
    }

    public void i() {
        synchronized (e) {
            k = true;
            return;
        }
    }

    public void j(int j) {
        this.j = j;
    }

    public void k(long i) {
        this.i = i;
    }

    @Override
    public void release() {}
}
