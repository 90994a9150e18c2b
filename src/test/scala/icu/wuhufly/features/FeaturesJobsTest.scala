package icu.wuhufly.features

import icu.wuhufly.JobTest._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{MethodOrderer, Test, TestMethodOrder}

/**
 * Each features job through its own main, against the seed in stubs/ds_db01.sql, in name order:
 * 03 reads what 01 and 02 write, 05 and 052 what 01 and 04 write. Customer 5811 bought products
 * 1 (twice), 2, 3, 4 and 5.
 */
@TestMethodOrder(classOf[MethodOrderer.MethodName])
class FeaturesJobsTest {
  private def recommended(out: Seq[String]): Seq[Long] =
    out.flatMap("商品id：(\\d+)".r.findFirstMatchIn(_)).map(_.group(1).toLong)

  @Test def job01TopTenUser(): Unit = {
    // customer 11 ties with 8, 9 and 10 at one shared product and loses on id; 99 shares none
    assertTrue(printed(TopTenUser01.main).contains("2,1,3,4,5,6,7,8,9,10"))
    assertEquals(Seq("53"), hive("select count(*) from features.buy_table"))
    assertEquals((1 to 10).map(_.toString).toSet, hive("select * from features.toptenuser").toSet)
  }

  @Test def job02PrepareFeatures(): Unit = {
    val out = printed(PrepareFeatures02.main)
    // product 1: price 18, weight 137, height 6, length 13, width 13, each over its sample standard
    // deviation; its category 6 and brand 1 are not among the first slots
    val head = out(out.indexWhere(_.contains("第一条数据")) + 1).split(",").map(_.toDouble)
    assertArrayEquals(Array(1.0, 1.0192387275035828, 1.1555608707101408, 3.0565889890917544,
      4.1567722243418865, 5.12479399717818, 0, 0, 0, 0), head, 1e-9)
    assertEquals(Seq("24"), hive("select count(*) from features.prepared_features"))
  }

  @Test def job03Similarity(): Unit = {
    val out = printed(Similarity03.main)
    assertEquals(Seq(17L, 16L, 12L, 6L, 10L), recommended(out))
    assertTrue(out.contains("相似度top1(商品id：17，平均相似度：0.958066)"))
  }

  @Test def job04Mapping(): Unit = {
    val out = printed(Mapping04.main)
    assertEquals(Seq("0:0", "0:1", "0:3", "0:4", "0:7"), out.filter(_.matches("\\d+:\\d+")))
    assertEquals(Seq("51,13,22"), hive("select count(*), count(distinct customer_mapping), " +
      "max(product_mapping) + 1 from features.mapping"))
  }

  @Test def job05Matrix(): Unit = {
    val out = printed(Matrix05.main)
    assertTrue(out.contains("1.0,1.0,0.0,1.0,1.0"))
    // 11 of 15 singular values reach 95%; similarities are between products
    assertEquals(Seq(1L, 2L, 5L, 4L, 3L), recommended(out))
    assertTrue(out.contains("相似度top0(商品id：1，平均相似度：0.681916)"))
  }

  @Test def job052Matrix(): Unit = {
    val out = printed(Matrix052.main)
    assertTrue(out.contains("1.0,1.0,0.0,1.0,1.0"))
    // only products not bought by 5811, each scored by its own features; 6 and 7, 8 and 9, 10 and
    // 11 were bought alike, so each pair ties
    assertEquals(Set(6L, 7L, 8L, 9L), recommended(out).take(4).toSet)
    assertTrue(out.exists(_.matches("相似度top0\\(商品id：[67]，平均相似度：0.415422\\)")))
    assertTrue(out.exists(_.matches("相似度top4\\(商品id：1[01]，平均相似度：0.322627\\)")))
  }
}
